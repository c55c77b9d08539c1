/*
 * Stands in for the natives of valvavan.tasks.AbstractViewTask: the view a task works on.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.AbstractViewTask")
public class ShadowAbstractViewTask {
  @Implementation protected static byte[] nGetViewId(long task) { return TaskNatives.viewId(task); }
}
