/*
 * Creates a native task that adds an existing document, identified by its document, revision and
 * branch ids, to a view under a share activity context. The factory checks its arguments, converts
 * each id to bytes and hands them to nCreate. The view id can later be read through
 * AbstractViewTask.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

public final class AddDocumentToViewTask extends AbstractViewTask {

    private AddDocumentToViewTask(long pointer) {
        super(pointer);
    }

    /**
     * All arguments must be non-null. The ids are passed as document, revision, then branch.
     */
    public static AddDocumentToViewTask create(ViewId viewId, UpDocument document, ActivityContext.Share activityContext) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(document, "document");
        Preconditions.checkNotNull(activityContext, "activityContext");
        byte[] vid = viewId.getBytes(true);
        byte[] docId = document.getDocumentId().getBytes(true);
        byte[] revId = document.getRevisionId().getBytes(true);
        byte[] branchId = document.getBranchId().getBytes(true);
        // A queue of 0 is passed, and the returned pointer is wrapped as the task's native peer by
        // the private constructor.
        long p = nCreate(0, vid, docId, revId, branchId, activityContext.getNativeHandle());
        return new AddDocumentToViewTask(p);
    }

    private static native long nCreate(long queue, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, long activityContext);

}
