/*
 * Creates a native task that deletes a view, sending its id bytes and the activity context handle
 * to nCreate. The inherited getViewId asks the native task for its view id.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;

public final class DeleteViewTask extends AbstractViewTask {

    private DeleteViewTask(long pointer) {
        super(pointer);
    }

    public static DeleteViewTask create(ViewId viewId, ActivityContext activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long contextHandle  = activityContext.getNativeHandle();
        long p = nCreate(0, viewId.getBytes(true), contextHandle);
        return new DeleteViewTask(p);
    }

    private static native long nCreate(long queue, byte[] viewId, long activityContext);

}
