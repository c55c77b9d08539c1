/*
 * Creates a native task that deletes the document named by an UpDocument's document, revision and
 * branch ids. Because it extends AbstractDocumentTask, getDocument reads those ids back from the
 * native task and caches the result.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.UpDocument;

public final class DeleteDocumentTask extends AbstractDocumentTask {

    private DeleteDocumentTask(long pointer) {
        super(pointer);
    }

    /**
     * Both arguments must be non-null. The ids are passed as document, revision, branch, matching
     * nCreate's docId, revId, branchId order.
     */
    public static DeleteDocumentTask create(UpDocument documentToBeDeleted, ActivityContext activityContext) {
        Preconditions.checkNotNull(documentToBeDeleted, "documentToBeDeleted");
        Preconditions.checkNotNull(activityContext, "activityContext");
        // A queue of 0 is passed, as in every factory here, and the returned pointer becomes the
        // task's native peer.
        long p = nCreate(0, documentToBeDeleted.getDocumentId().getBytes(true), documentToBeDeleted.getRevisionId().getBytes(true), documentToBeDeleted.getBranchId().getBytes(true), activityContext.getNativeHandle());
        return new DeleteDocumentTask(p);
    }

    private static native long nCreate(long queue, byte[] docId, byte[] revId, byte[] branchId, long activityContext);
}
