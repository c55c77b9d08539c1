/*
 * Stands in for the natives of valvavan.tasks.RenameViewTask: renames a view.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.RenameViewTask")
public class ShadowRenameViewTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, String newName, long ctx) {
    Task t = TaskNatives.make(Task.Kind.RENAME_VIEW, viewId, null, null, null, ctx);
    t.text = newName;
    return Handles.put(t);
  }
}
