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
 * View Task implementation to add a {@link UpDocument} to an
 * {@link UpView}.
 */
public final class UpViewAddDocumentTask extends UpAbstractViewTask {

    static {
        // Registers a factory that maps native references to UpViewAddDocumentTask and back. It
        // runs once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewAddDocumentTask.class, new NativeObjectFactory<UpViewAddDocumentTask>() {
            public UpViewAddDocumentTask createObjectFromReference(long handle) {
                return new UpViewAddDocumentTask(handle);
            }

            public long getReferenceFromObject(UpViewAddDocumentTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * Create a task to add an {@link UpDocument} to an
     * {@link UpView}.
     *
     * @param viewId         a view id of the view to add this document to. Must not be null
     * @param document       a document to add to a target view. Must not be null
     * @param sourceViewId   the ID of the view from which the document is added. Must not be null
     * @param context        the add document task context, may be null.
     */
    public static UpViewAddDocumentTask create(UpViewId viewId, UpDocument document, UpViewId sourceViewId, UpTaskContext context) {
        // The target view, the document and the source view are all required. Only the context may
        // be null.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        if (document == null) {
            throw new IllegalArgumentException("document cannot be null");
        }
        if (sourceViewId == null) {
            throw new IllegalArgumentException("sourceViewId cannot be null");
        }

        // Arguments in native order are target view, document, source view, previous view and
        // context. The previous view is always passed as zero.
        long handle = createNative(
                ViewIdHandles.getInstance().getNativeReference(viewId),
                DocumentHandles.getInstance().getNativeReference(document),
                ViewIdHandles.getInstance().getNativeReference(sourceViewId),
                0,
                getContextNativeReference(context));
        return new UpViewAddDocumentTask(handle);

    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewAddDocumentTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this add document task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Forwards to this class's own native registration. The task handle goes first and the
        // manager second.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, long document, long sourceViewId, long previousViewId, long context);
}
