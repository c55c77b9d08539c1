/*
 * Creates a native task that adds a user, given as the numeric value from UserId.getValue, to a
 * view under a share activity context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.UserId;
import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;

public final class AddUserToViewTask extends AbstractViewTask {

    private AddUserToViewTask(long pointer) {
        super(pointer);
    }

    public static AddUserToViewTask create(ViewId viewId, UserId userId, ActivityContext.Share activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(userId, "userId");
        Preconditions.checkNotNull(activityContext, "activityContext");
        byte[] vid = viewId.getBytes(true);
        long userIdLong = userId.getValue();
        long p = nCreate(0, vid, userIdLong, activityContext.getNativeHandle());
        return new AddUserToViewTask(p);
    }

    /**
     * The first parameter is named task but receives the same 0 queue value as the other
     * factories.
     */
    private static native long nCreate(long task, byte[] viewId, long userId, long activityContext);
}
