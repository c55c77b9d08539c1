package valvavan.hapi.views;

import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;

/**
 * <p/>
 * This class represents a task to create a new view.
 * </p>
 */

public final class UpViewCreateTask extends UpAbstractViewTask {

    static {
        // Registers a factory that maps native references to UpViewCreateTask and back. It runs
        // once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewCreateTask.class, new NativeObjectFactory<UpViewCreateTask>() {
            public UpViewCreateTask createObjectFromReference(long handle) {
                return new UpViewCreateTask(handle);
            }
            public long getReferenceFromObject(UpViewCreateTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * <p/>
     * Create a task to create a view.
     *
     * @param name         the name of the view to be created
     * @param context      the view create context. If this param is {code}null{code} then Valvavan
     *                     will use default view context for this operation.
     */
    public static UpViewCreateTask create(String name, UpTaskContext context) {
        // Only null is rejected. An empty name is passed to the native side unchanged.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // Settings are always zero, and a null context also becomes zero.
        long handle = createNative(name, 0L, getContextNativeReference(context));
        return new UpViewCreateTask(handle);

    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewCreateTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this create task
     *
     * @param manager The Task Queue Manager responsible for the observer
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(String name, long settings, long context);
}
