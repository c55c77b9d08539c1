/*
 * Stands in for the natives of valvavan.tasks.RegisterForPushNotificationsTask: registers the device for push messages.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.RegisterForPushNotificationsTask")
public class ShadowRegisterForPushNotificationsTask {
  @Implementation
  protected static long nCreate(long q, int clientId, String registrationId) {
    Task t = TaskNatives.make(Task.Kind.REGISTER_PUSH, null, null, null, null, 0);
    t.text = registrationId;
    t.number = clientId;
    return Handles.put(t);
  }
}
