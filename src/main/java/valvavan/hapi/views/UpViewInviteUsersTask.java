package valvavan.hapi.views;

import com.valvavan.hapi.ViewIdHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;

import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * Represents a task to invite a new user to a view.
 */
public class UpViewInviteUsersTask extends UpAbstractViewTask {

    static {
        // Registers a factory that maps native references to UpViewInviteUsersTask and back. It
        // runs once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpViewInviteUsersTask.class, new NativeObjectFactory<UpViewInviteUsersTask>() {
            public UpViewInviteUsersTask createObjectFromReference(long handle) {
                return new UpViewInviteUsersTask(handle);
            }

            public long getReferenceFromObject(UpViewInviteUsersTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * Create a task to invite a new user to an {@link UpView}.
     *
     * @param viewId       a view id to invite the user to. Must not be null
     * @param emailAddress an email address to invite. Must not be null or empty
     * @param context      a task context for this operation. If this param is {code}null{code} then Valvavan
     *                     will use default view context for this operation.
     */
    public static UpViewInviteUsersTask create(UpViewId viewId, String emailAddress, UpTaskContext context) {
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        // An empty address is rejected as well as null. Its format is not checked here.
        if (emailAddress == null || emailAddress.isEmpty()) {
            throw new IllegalArgumentException("emailAddress cannot be null or empty");
        }

        // Each task carries a single address. The user role and the action are always passed as
        // zero.
        long handle = createNative(ViewIdHandles.getInstance().getNativeReference(viewId), emailAddress, 0, 0, getContextNativeReference(context));
        return new UpViewInviteUsersTask(handle);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpViewInviteUsersTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Registers the observer for this add user task
     *
     * @param manager the task queue manager to send delegate to
     */
    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        // Uses this class's own native registration, with the handle before the manager.
        return registerTaskDelegateNative(handle, manager);
    }

    private static native long registerTaskDelegateNative(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long viewId, String emailAddress, int userRole, long action, long context);
 }
