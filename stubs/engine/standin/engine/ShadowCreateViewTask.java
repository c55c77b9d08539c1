/*
 * Stands in for the natives of valvavan.tasks.CreateViewTask: creates a view, a named collection or,
 * with setDefault, the unnamed view of a share link.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.CreateViewTask")
public class ShadowCreateViewTask {
  @Implementation
  protected static long nCreate(long q, String name, boolean setDefault, boolean prune, long ctx) {
    Task t = TaskNatives.make(Task.Kind.CREATE_VIEW, null, null, null, null, ctx);
    t.text = name;
    t.flag = setDefault;
    t.prune = prune;
    return Handles.put(t);
  }

  @Implementation protected static byte[] nGetCreatedViewId(long task) { return TaskNatives.createdViewId(task); }
}
