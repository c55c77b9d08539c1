package valvavan.hapi.views;

import com.valvavan.hapi.ViewIdHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * View Task implementation to delete an existing {@link UpView}.
 */
public final class UpViewDeleteTask extends UpAbstractViewTask {
    static {
        // Registers a factory that maps native references to UpViewDeleteTask and back. It runs
        // once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewDeleteTask.class, new NativeObjectFactory<UpViewDeleteTask>() {
            public UpViewDeleteTask createObjectFromReference(long handle) {
                return new UpViewDeleteTask(handle);
            }

            public long getReferenceFromObject(UpViewDeleteTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * Create a task to delete an {@link UpView}.
     *
     * @param viewId  a view id of the view to be deleted. Must not be null
     * @param context a task context for this operation. If this param is {code}null{code} then Valvavan
     *                will use default view context for this operation.
     */
    public static UpViewDeleteTask create(UpViewId viewId, UpTaskContext context) {
        // The view ID is required. A null context falls back to the default view context.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        // The view ID is converted to its native handle. Settings are always zero.
        long handle = createNative(ViewIdHandles.getInstance().getNativeReference(viewId), 0, getContextNativeReference(context));
        return new UpViewDeleteTask(handle);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewDeleteTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this delete task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);

    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, long settings, long context);
}
