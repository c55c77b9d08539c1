package valvavan.hapi.views;

import com.valvavan.hapi.ViewIdHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpUserId;
import valvavan.hapi.UpViewId;

/**
 * Represents a task to remove a user from a view.
 */
public class UpViewRemoveUserTask extends UpAbstractViewTask {

    static {
        // Registers a factory that maps native references to UpViewRemoveUserTask and back. It
        // runs once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewRemoveUserTask.class, new NativeObjectFactory<UpViewRemoveUserTask>() {
            public UpViewRemoveUserTask createObjectFromReference(long handle) {
                return new UpViewRemoveUserTask(handle);
            }

            public long getReferenceFromObject(UpViewRemoveUserTask obj) {
                return obj.getNativeReference();
            }
        });

    }

    /**
     * Create a task to remove a user from an {@link UpView}.
     *
     * @param viewId  a view id to remove the user from. Must not be null
     * @param userId  a user id to remove. Must not be null
     * @param context a task context for this operation. If this param is {code}null{code} then Valvavan
     *                will use default view context for this operation.
     */
    public static UpViewRemoveUserTask create(UpViewId viewId, UpUserId userId, UpTaskContext context) {
        // Both IDs are required. Only the context may be null.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }
        // The user ID is passed as its long value, while the view ID is passed as a native handle.
        // Settings are always zero.
        long handle = createNative(ViewIdHandles.getInstance().getNativeReference(viewId), userId.getAsLong(), 0, getContextNativeReference(context));
        return new UpViewRemoveUserTask(handle);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewRemoveUserTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this remove user task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, long userId, long settings, long context);

}
