package valvavan.hapi.views;

import com.valvavan.hapi.ViewIdHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * View Task implementation to rename an {@link UpView}.
 */
public final class UpViewRenameTask extends UpAbstractViewTask {
    static {
        // Registers a factory that maps native references to UpViewRenameTask and back. It runs
        // once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewRenameTask.class, new NativeObjectFactory<UpViewRenameTask>() {
            public UpViewRenameTask createObjectFromReference(long handle) {
                return new UpViewRenameTask(handle);
            }

            public long getReferenceFromObject(UpViewRenameTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * Create a task to rename an {@link UpView}.
     *
     * @param viewId  a view id of the view to be renamed. Must not be null
     * @param name    a new name for a view. Must not be null
     * @param context a task context for this operation. If this param is {code}null{code} then Valvavan
     *                will use default view context for this operation.
     */
    public static UpViewRenameTask create(UpViewId viewId, String name, UpTaskContext context) {
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        // Only null is rejected. An empty name is passed to the native side unchanged.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // The view ID is converted to its native handle. Settings are always zero.
        long handle = createNative(ViewIdHandles.getInstance().getNativeReference(viewId), name, 0, getContextNativeReference(context));
        return new UpViewRenameTask(handle);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewRenameTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this rename task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, String name, long settings, long context);
}
