/*
 * Builds a native task that invites a user, given by email, to a view under a sharing activity
 * context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;

public final class InviteUserToViewTask extends AbstractViewTask {

    private static native long nCreate(
            long nativeHandle,
            byte[] viewId,
            String userEmail,
            long activityContext);

    private InviteUserToViewTask(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * All three arguments must be non-null and the context must be a Share one.
     */
    public static InviteUserToViewTask create(ViewId viewId, String userEmail, ActivityContext.Share activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(userEmail, "userEmail");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long contextHandle = activityContext.getNativeHandle();
        // The view id bytes, the email and the context's handle go to nCreate; its returned handle
        // backs the task.
        long nativeHandle = nCreate(0, viewId.getBytes(true), userEmail, contextHandle);
        return new InviteUserToViewTask(nativeHandle);
    }
}
