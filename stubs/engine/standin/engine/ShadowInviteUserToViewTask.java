/*
 * Stands in for the natives of valvavan.tasks.InviteUserToViewTask: invites an e-mail address into a view.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.InviteUserToViewTask")
public class ShadowInviteUserToViewTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, String userEmail, long ctx) {
    Task t = TaskNatives.make(Task.Kind.INVITE_USER, viewId, null, null, null, ctx);
    t.text = userEmail;
    return Handles.put(t);
  }
}
