/*
 * Builds a native task that adds a comment with the given body to a document in a view, and later
 * reports the id of the created comment. create converts the view, document, revision and branch
 * ids to bytes and passes them to nCreate with the body and the activity context handle. The
 * returned pointer becomes the task's native peer.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.comment.CommentId;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

public class AddCommentTask extends AbstractViewTask {

    public static AddCommentTask create(ViewId viewId,
                                 UpDocument document,
                                 String commentBody,
                                 ActivityContext activityContext) {
        // document is not checked here; a null document fails with a NullPointerException at the
        // first getDocumentId call.
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(commentBody, "commentBody");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long contextHandle  = activityContext.getNativeHandle();
        byte[] docId = document.getDocumentId().getBytes(true);
        byte[] revId = document.getRevisionId().getBytes(true);
        byte[] branchId = document.getBranchId().getBytes(true);
        // The queue argument is 0, the same value every factory in this package passes.
        long p = nCreate(0, viewId.getBytes(true), docId, revId, branchId, commentBody, contextHandle);
        return new AddCommentTask(p);
    }


    public CommentId getCommentId() {
        byte[] created = nGetCreatedCommentId(getNativeHandle());
        // Null means no comment id exists yet, and nothing is cached, so each call asks the native
        // task again.
        if (created == null) {
            throw new IllegalStateException("cannot get comment ID before task gets added to a queue");
        }
        return CommentId.fromBytes(created, false);
    }

    private AddCommentTask(long pointer) {
        super(pointer);
    }

    private static native long nCreate(long queue, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, String body, long activityContext);

    private static native byte[] nGetCreatedCommentId(long task);
}
