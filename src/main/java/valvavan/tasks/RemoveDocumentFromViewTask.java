/*
 * Builds a native task that removes one revision of a document from a view under an activity
 * context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

public final class RemoveDocumentFromViewTask extends AbstractViewTask {

    private static native long nCreate(
            long nativeHandle,
            byte[] viewId,
            byte[] documentId,
            byte[] revisionId,
            byte[] branchId,
            long activityContext);

    /**
     * Private, so instances come only from create.
     */
    private RemoveDocumentFromViewTask(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * Every argument must be non-null; the document is passed as its id, revision id and branch
     * id, each as bytes, after the view id bytes and before the context's handle.
     */
    public static RemoveDocumentFromViewTask create(ViewId viewId, UpDocument document, ActivityContext activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(document, "document");
        Preconditions.checkNotNull(activityContext, "activityContext");
        long nativeHandle = nCreate(0,
                viewId.getBytes(true),
                document.getDocumentId().getBytes(true),
                document.getRevisionId().getBytes(true),
                document.getBranchId().getBytes(true),
                activityContext.getNativeHandle());
        return new RemoveDocumentFromViewTask(nativeHandle);
    }
}
