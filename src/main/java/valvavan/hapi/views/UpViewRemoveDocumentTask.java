package valvavan.hapi.views;

import com.valvavan.hapi.DocumentHandles;
import com.valvavan.hapi.ViewIdHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * Represents a task to remove an existing {@link UpDocument} from an
 * {@link UpView}.
 */
public final class UpViewRemoveDocumentTask extends UpAbstractViewTask {

    static {
        // Registers a factory that maps native references to UpViewRemoveDocumentTask and back. It
        // runs once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewRemoveDocumentTask.class, new NativeObjectFactory<UpViewRemoveDocumentTask>() {
            public UpViewRemoveDocumentTask createObjectFromReference(long handle) {
                return new UpViewRemoveDocumentTask(handle);
            }

            public long getReferenceFromObject(UpViewRemoveDocumentTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * Create a task to remove a document from an {@link UpView}.
     *
     * @param viewId   a view id of the view to remove a document from. Must not be null
     * @param document a document to remove from a target view. Must not be null
     * @param context  a task context for this operation. If this param is {code}null{code} then Valvavan
     *                 will use default view context for this operation.
     */
    public static UpViewRemoveDocumentTask create(UpViewId viewId, UpDocument document, UpTaskContext context) {
        // Both the view and the document are required. Only the context may be null.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        if (document == null) {
            throw new IllegalArgumentException("document cannot be null");
        }
        // The view and the document are converted to native handles. Removal options are always
        // zero.
        long handle = createNative(ViewIdHandles.getInstance().getNativeReference(viewId), DocumentHandles.getInstance().getNativeReference(document), 0, getContextNativeReference(context));
        return new UpViewRemoveDocumentTask(handle);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewRemoveDocumentTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, long document, long removalOptions, long context);
}
