/*
 * Builds a native task that records the upload activity for a document, passing its three ids and
 * an upload activity context handle to nCreate.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.UpDocument;

/**
 * Task to create the upload activity for a document.
 */
public class CreateUploadActivityTask extends AbstractTask {

    private CreateUploadActivityTask(long pointer) {
        super(pointer);
    }

    public static CreateUploadActivityTask create(UpDocument document, ActivityContext.Upload activityContext) {
        Preconditions.checkNotNull(document, "document");
        Preconditions.checkNotNull(activityContext, "activityContext");
        // The task keeps no state beyond its native peer, so it offers only what AbstractTask
        // provides: state, waiting and cancellation.
        long p = nCreate(0, document.getDocumentId().getBytes(true), document.getRevisionId().getBytes(true), document.getBranchId().getBytes(true), activityContext.getNativeHandle());
        return new CreateUploadActivityTask(p);
    }

    private static native long nCreate(long queue, byte[] docId, byte[] revId, byte[] branchId, long activityContext);
}
