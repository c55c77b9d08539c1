/*
 * Builds a native task that reverts a document in a view under an upload activity context, and
 * after scheduling exposes the document it created. newBuilder checks the arguments, build sends
 * the view id and the source document's ids as bytes to nCreateRevertDocumentTask, and getDocument
 * reads the created document's three ids back from the task's native handle.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

public class RevertDocumentTask extends AbstractDocumentTask {

    private final Builder builder;
    /**
     * Null until getDocument first reads all three ids, then returned as is.
     */
    private UpDocument createdDocument;

    private static native long nCreateRevertDocumentTask(long nativeHandle,
                                                         byte[] viewId,
                                                         byte[] docId, byte[] revId, byte[] branchId,
                                                         long activityContext);

    private static native byte[] nGetCreatedDocId(long taskHandle);

    private static native byte[] nGetCreatedRevId(long taskHandle);

    private static native byte[] nGetCreatedBranchId(long taskHandle);


    /**
     * Private, so tasks come only from Builder.build; the builder is kept on the task.
     */
    private RevertDocumentTask(long nativeHandle, Builder builder) {
        super(nativeHandle);
        this.builder = builder;
    }

    public static Builder newBuilder(ViewId viewId, UpDocument srcDocument, ActivityContext.Upload activityContext) {
        return new Builder(viewId, srcDocument, activityContext);
    }


    /**
     * All three ids must come back non-null, otherwise IllegalStateException is thrown and nothing
     * is cached, so a later call tries again; after one success the same UpDocument is returned
     * every time.
     */
    public final UpDocument getDocument() {
        if (createdDocument == null) {
            byte[] docIdBytes = nGetCreatedDocId(getNativeHandle());
            byte[] revisionIdBytes = nGetCreatedRevId(getNativeHandle());
            byte[] branchIdBytes = nGetCreatedBranchId(getNativeHandle());
            if (docIdBytes != null && revisionIdBytes != null && branchIdBytes != null) {
                createdDocument = new UpDocument(
                        DocumentId.fromBytes(docIdBytes, false),
                        RevisionId.fromBytes(revisionIdBytes, false),
                        BranchId.fromBytes(branchIdBytes, false));
            } else {
                throw new IllegalStateException("cannot get document before task gets added to a queue");
            }
        }
        return createdDocument;
    }


    /**
     * Holds arguments already checked by its constructor; each build() call runs
     * nCreateRevertDocumentTask again and wraps a new task.
     */
    public static final class Builder {

        private final ViewId viewId;
        private final UpDocument document;
        private final ActivityContext.Upload upload;

        private Builder(ViewId viewId, UpDocument document, ActivityContext.Upload upload) {
            Preconditions.checkNotNull(viewId, "viewId");
            Preconditions.checkNotNull(document, "srcDocument");
            Preconditions.checkNotNull(upload, "activityContext");
            this.viewId = viewId;
            this.document = document;
            this.upload = upload;
        }

        public RevertDocumentTask build() {

            long nativeHandle = nCreateRevertDocumentTask(0,
                    viewId.getBytes(true),
                    document.getDocumentId().getBytes(true),
                    document.getRevisionId().getBytes(true),
                    document.getBranchId().getBytes(true),
                    upload.getNativeHandle());
            return new RevertDocumentTask(nativeHandle, this);
        }
    }
}
