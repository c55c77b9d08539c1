/*
 * Stands in for the natives of valvavan.tasks.AbstractTask: the task id.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.AbstractTask")
public class ShadowAbstractTask {
  @Implementation protected static long nGetId(long task) { return TaskNatives.id(task); }
}
