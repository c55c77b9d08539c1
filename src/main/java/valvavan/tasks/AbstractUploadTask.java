/*
 * Base for upload tasks that exposes the document the native task created. getDocument reads the
 * created document, revision and branch ids through the native handle, rejects the request while
 * any of them is missing, and caches the resulting UpDocument so later calls skip the native
 * lookups.
 */
package valvavan.tasks;

import java.util.concurrent.Future;

import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;

public abstract class AbstractUploadTask extends AbstractTask {
    private UpDocument document;

    AbstractUploadTask(long pointer) {
        super(pointer);
    }

    public UpDocument getDocument() {
        if (document == null) {
            byte[] created_id = nGetCreatedDocId(getNativeHandle());
            byte[] created_rev = nGetCreatedRevId(getNativeHandle());
            byte[] created_branch = nGetCreatedBranchId(getNativeHandle());
            // Null ids mean the native side has not produced them yet. Nothing is cached in that
            // case, so a later call tries again.
            if (created_id == null || created_rev == null || created_branch == null) {
                throw new IllegalStateException("cannot get document before task gets added to a queue");
            }
            document = new UpDocument(DocumentId.fromBytes(created_id, false), RevisionId.fromBytes(created_rev, false), BranchId.fromBytes(created_branch, false));
        }
        return document;
    }

    public final Future<UpDocument> getDocumentFuture() {
        throw new UnsupportedOperationException();
    }

    private static native byte[] nGetCreatedBranchId(long task);

    private static native byte[] nGetCreatedDocId(long task);

    private static native byte[] nGetCreatedRevId(long task);
}
