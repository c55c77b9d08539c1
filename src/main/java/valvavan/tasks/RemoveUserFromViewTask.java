/*
 * Builds a native task that removes a user from a view under an activity context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.UserId;
import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;

public final class RemoveUserFromViewTask extends AbstractViewTask {


    private static native long nCreate(long nativeHandle, byte[] viewId, long userId, long activityContext);

    private RemoveUserFromViewTask(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * All three arguments must be non-null.
     */
    public static RemoveUserFromViewTask create(ViewId viewId, UserId userId, ActivityContext activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(userId, "userId");
        Preconditions.checkNotNull(activityContext, "activityContext");
        // Unlike the view id, the user id reaches nCreate as its long value rather than bytes.
        long nativeHandle = nCreate(0, viewId.getBytes(true),
                userId.getValue(),
                activityContext.getNativeHandle());
        return new RemoveUserFromViewTask(nativeHandle);
    }
}
