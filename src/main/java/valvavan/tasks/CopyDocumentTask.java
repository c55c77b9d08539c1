/*
 * Creates a native task that copies a document into a view, passing mergeWithExisting to native
 * code unchanged. It overrides buildDocument, so the inherited getDocument returns the document
 * the copy created instead of the source. That result is cached after the first call.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

public final class CopyDocumentTask extends AbstractDocumentTask {

    private CopyDocumentTask(long pointer) {
        super(pointer);
    }

    public static CopyDocumentTask create(ViewId viewId, UpDocument copiedDocument, boolean mergeWithExisting, ActivityContext.Share activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(copiedDocument, "copiedDocument");
        Preconditions.checkNotNull(activityContext, "activityContext");
        // Ids are sent in the order view, document, revision, branch, matching nCreate's
        // parameters.
        long p = nCreate(0, viewId.getBytes(true), copiedDocument.getDocumentId().getBytes(true), copiedDocument.getRevisionId().getBytes(true), copiedDocument.getBranchId().getBytes(true), mergeWithExisting, activityContext.getNativeHandle());
        return new CopyDocumentTask(p);
    }

    @Override
    UpDocument buildDocument() {
        // Unlike AbstractUploadTask.getDocument there is no null check, so ids not yet produced
        // reach fromBytes as null arrays.
        byte[] created_id = nGetCreatedDocId(getNativeHandle());
        byte[] created_rev = nGetCreatedRevId(getNativeHandle());
        byte[] created_branch = nGetCreatedBranchId(getNativeHandle());
        return new UpDocument(DocumentId.fromBytes(created_id, false), RevisionId.fromBytes(created_rev, false), BranchId.fromBytes(created_branch, false));
    }

    private static native long nCreate(long queue, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, boolean mergeWithExisting, long activityContext);

    private static native byte[] nGetCreatedBranchId(long task);

    private static native byte[] nGetCreatedDocId(long task);

    private static native byte[] nGetCreatedRevId(long task);
}
