/*
 * Stands in for the natives of valvavan.tasks.RemoveUserFromViewTask: removes a member from a view.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.RemoveUserFromViewTask")
public class ShadowRemoveUserFromViewTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, long userId, long ctx) {
    Task t = TaskNatives.make(Task.Kind.REMOVE_USER, viewId, null, null, null, ctx);
    t.number = userId;
    return Handles.put(t);
  }
}
