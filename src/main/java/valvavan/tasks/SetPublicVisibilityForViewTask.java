/*
 * Builds a native task that makes a view publicly visible or not, under a sharing activity
 * context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;

public final class SetPublicVisibilityForViewTask extends AbstractViewTask {

    private static native long nCreate(
            long nativeHandle,
            byte[] viewId,
            boolean publicVisible,
            long activityContext);

    private SetPublicVisibilityForViewTask(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * isPublic is a primitive, so only the view id and the context are null-checked; the flag goes
     * to nCreate unchanged.
     */
    public static SetPublicVisibilityForViewTask create(ViewId viewId, boolean isPublic, ActivityContext.Share activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long nativeHandle = nCreate(0, viewId.getBytes(true), isPublic, activityContext.getNativeHandle());
        return new SetPublicVisibilityForViewTask(nativeHandle);
    }
}
