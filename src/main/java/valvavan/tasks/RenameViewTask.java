/*
 * Builds a native task that gives a view a new name under an activity context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;

public final class RenameViewTask extends AbstractViewTask {

    private static native long nCreate(long nativeHandle, byte[] viewId, String newName, long activityContext);

    private RenameViewTask(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * All three arguments must be non-null; the view id goes as bytes and the name as a string,
     * with the context's handle.
     */
    public static RenameViewTask create(ViewId viewId, String newName, ActivityContext activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(newName, "newName");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long contextHandle = activityContext.getNativeHandle();
        long nativeHandle = nCreate(0, viewId.getBytes(true), newName, contextHandle);
        return new RenameViewTask(nativeHandle);
    }
}
