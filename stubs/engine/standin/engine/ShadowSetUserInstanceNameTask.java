/*
 * Stands in for the natives of valvavan.tasks.SetUserInstanceNameTask: names this installation.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.SetUserInstanceNameTask")
public class ShadowSetUserInstanceNameTask {
  @Implementation
  protected static long nCreate(long q, String instanceName) {
    Task t = TaskNatives.make(Task.Kind.SET_INSTANCE_NAME, null, null, null, null, 0);
    t.text = instanceName;
    return Handles.put(t);
  }
}
