/*
 * Base for tasks that act on one document. It reads the document, revision and branch ids from the
 * native task through the handle kept by AbstractTask, and wraps them in an UpDocument on first
 * request.
 */
package valvavan.tasks;

import java.util.concurrent.Future;

import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;

public class AbstractDocumentTask extends AbstractTask {
    private UpDocument document;

    AbstractDocumentTask(long pointer) {
        super(pointer);
    }

    public UpDocument getDocument() {
        // The document is built once and cached, so later calls make no native calls.
        if (document == null) {
            document = buildDocument();
        }
        return document;
    }

    /**
     * Override point: CopyDocumentTask replaces it to read the ids of the document it created, and
     * unlike AbstractUploadTask this version does no null check.
     */
    UpDocument buildDocument () {
        byte[] docId = nGetDocId(getNativeHandle());
        byte[] revId = nGetRevId(getNativeHandle());
        byte[] branchId = nGetBranchId(getNativeHandle());
        return new UpDocument(DocumentId.fromBytes(docId, false),
                RevisionId.fromBytes(revId, false),
                BranchId.fromBytes(branchId, false));
    }

    public final Future<UpDocument> getDocumentFuture() {
        throw new UnsupportedOperationException();
    }

    private static native byte[] nGetBranchId(long task);

    private static native byte[] nGetDocId(long task);

    private static native byte[] nGetRevId(long task);
}
