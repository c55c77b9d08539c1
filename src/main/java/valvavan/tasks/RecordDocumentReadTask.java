/*
 * Builds a native task that records a read of a document revision in a view under an activity
 * context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

public class RecordDocumentReadTask extends AbstractDocumentTask {

    private static native long nCreate(long nativeHandle,
                                       byte[] viewId,
                                       byte[] docId, byte[] revId, byte[] branchId, long activityContext);


    /**
     * Private, so instances come only from create, each wrapping the handle nCreate returned.
     */
    private RecordDocumentReadTask(long nativeHandle) {
        super(nativeHandle);
    }


    /**
     * Every argument must be non-null; the view id and the document's id, revision id and branch
     * id go to nCreate as bytes, with the context's native handle.
     */
    public static RecordDocumentReadTask create(ViewId viewId,
                                                UpDocument copiedDocument,
                                                ActivityContext activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(copiedDocument, "copiedDocument");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long nativeHandle = nCreate(0, viewId.getBytes(true),
                copiedDocument.getDocumentId().getBytes(true),
                copiedDocument.getRevisionId().getBytes(true),
                copiedDocument.getBranchId().getBytes(true),
                activityContext.getNativeHandle());
        return new RecordDocumentReadTask(nativeHandle);
    }
}
