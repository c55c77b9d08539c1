/*
 * Creates a native task that deletes a comment in a view, passing the view id, comment id and
 * activity context handle to nCreate.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.comment.CommentId;
import valvavan.views.ViewId;

public class DeleteCommentTask extends AbstractViewTask {

    private DeleteCommentTask(long pointer) {
        super(pointer);
    }

    /**
     * All three arguments are checked for null before any id bytes or native handle are read.
     */
    public static DeleteCommentTask create(ViewId viewId, CommentId commentId, ActivityContext activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(commentId, "commentId");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long contextHandle  = activityContext.getNativeHandle();
        long p = nCreate(0, viewId.getBytes(true), commentId.getBytes(true), contextHandle);
        return new DeleteCommentTask(p);
    }

    private static native long nCreate(long queue, byte[] viewId, byte[] commentId, long activityContext);
}
