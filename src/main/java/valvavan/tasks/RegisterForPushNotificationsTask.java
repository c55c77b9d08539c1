package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.ClientId;

public final class RegisterForPushNotificationsTask extends AbstractTask {

    private static native long nCreate(long handle, int clientId, String registrationId);

    private RegisterForPushNotificationsTask(long nativeHandle) {
        super(nativeHandle);
    }

    public static RegisterForPushNotificationsTask create(ClientId clientId, String registrationId) {
        Preconditions.checkNotNull(clientId, "clientId");
        Preconditions.checkNotNull(registrationId, "registrationId");
        // The client id reaches native code as a plain int from getValue(). registrationId is
        // passed as a string.
        long nativeHandle = nCreate(0, clientId.getValue(), registrationId);
        return new RegisterForPushNotificationsTask(nativeHandle);
    }
}
