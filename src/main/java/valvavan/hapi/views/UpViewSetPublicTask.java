package valvavan.hapi.views;

import com.valvavan.hapi.ViewIdHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * view Task implementation to set public flag for a view.
 */
public final class UpViewSetPublicTask extends UpAbstractViewTask {

    static {
        // Registers a factory that maps native references to UpViewSetPublicTask and back. It runs
        // once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewSetPublicTask.class, new NativeObjectFactory<UpViewSetPublicTask>() {
            public UpViewSetPublicTask createObjectFromReference(long handle) {
                return new UpViewSetPublicTask(handle);
            }

            public long getReferenceFromObject(UpViewSetPublicTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * Create a task to set public flag for an {@link UpView}.
     *
     * @param viewId   a view id to set the public flag for. Must not be null
     * @param isPublic {@code true if the view is public}
     * @param context  a task context for this operation. If this param is {code}null{code} then Valvavan
     *                 will use default view context for this operation.
     */
    public static UpViewSetPublicTask create(UpViewId viewId, boolean isPublic, UpTaskContext context) {
        // The view ID is required. The flag is a primitive, so it cannot be missing.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        // isPublic is passed straight through. Settings are always zero.
        long handle = createNative(ViewIdHandles.getInstance().getNativeReference(viewId), isPublic, 0, getContextNativeReference(context));
        return new UpViewSetPublicTask(handle);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewSetPublicTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this set public task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, boolean isPublic, long settings, long context);

}
