/*
 * Stands in for the natives of valvavan.tasks.SetPublicVisibilityForViewTask: publishes or unpublishes a view.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.SetPublicVisibilityForViewTask")
public class ShadowSetPublicVisibilityForViewTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, boolean publicVisible, long ctx) {
    Task t = TaskNatives.make(Task.Kind.SET_PUBLIC, viewId, null, null, null, ctx);
    t.flag = publicVisible;
    return Handles.put(t);
  }
}
