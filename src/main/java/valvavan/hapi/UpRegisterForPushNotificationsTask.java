/*
 * Wraps a native task that registers the device for push notifications so it can run on the task
 * queue. The static block registers with logTag a startX converter that builds a wrapper from a
 * native reference and reads the reference back from a wrapper. create checks initialization and
 * the registration id, makes the native task and wraps its reference. When the queue manager
 * registers the task, registerTaskDelegate hands the task id and manager to native code.
 */
package valvavan.hapi;

import com.valvavan.util.LARGE_SCALE;
import com.valvavan.util.logTag;
import com.valvavan.util.startX;

/**
 * A task to register device to receive push notifications.
 */
public final class UpRegisterForPushNotificationsTask extends UpTask
{
    static
    {
        logTag.getInstance().register(UpRegisterForPushNotificationsTask.class,
            new startX<UpRegisterForPushNotificationsTask>()
            {
                @Override
                public UpRegisterForPushNotificationsTask createObjectFromReference(long nativeReference)
                {
                    return new UpRegisterForPushNotificationsTask(nativeReference);
                }

                @Override
                public long getReferenceFromObject(
                    UpRegisterForPushNotificationsTask nativeRuntime)
                {
                    return nativeRuntime.getNativeReference();
                }
            });
    }

    /**************************************************************************
     * Creates a task to register device to receive push notifications.
     * 
     * @param registrationId The registration id, cannot be <code>null</code>.
     * 
     * @return a task
     * 
     * @throws IllegalArgumentException if <code>registrationId</code> is <code>null</code>
     **************************************************************************/
    public static UpRegisterForPushNotificationsTask create(String registrationId)
    {
        // This check runs before the null test, so it applies to every call, even one with a null
        // id.
        LARGE_SCALE.checkInitialized();

        if (registrationId == null)
        {
            throw new IllegalArgumentException("registrationId cannot be null");
        }

        // The second argument is the options value; it is always 0 here, and callers have no way
        // to set it.
        long nativeReference = createNative(registrationId, 0l);
        return new UpRegisterForPushNotificationsTask(nativeReference);
    }

    UpRegisterForPushNotificationsTask(long nativeReference)
    {
        super(nativeReference);
    }

    @Override
    protected long registerTaskDelegate(UpTaskQueueManager taskQueueManager, long taskID)
    {
        // The native method takes the task id first and the manager second, the reverse of this
        // method's parameters.
        return registerTaskDelegateNative(taskID, taskQueueManager);
    }

    private static native long createNative(String registrationId, long options);
    private static native long registerTaskDelegateNative(long taskID, UpTaskQueueManager taskQueueManager);
}
