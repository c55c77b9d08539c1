/*
 * Stands in for the natives of valvavan.tasks.TaskQueue: a named queue; its "native handle"
 * argument is the queue's priority (lower runs first), as the app passes it.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.TaskQueue")
public class ShadowTaskQueue {
  private static Scheduler.Queue queue(long handle) {
    return Handles.get(handle, Scheduler.Queue.class);
  }

  @Implementation protected static long nCreate(long priority, String name) { return Handles.put(new Scheduler.Queue(name, priority)); }
  @Implementation protected static String nGetName(long handle) { return queue(handle).name; }
  @Implementation protected static long nGetPriority(long handle) { return queue(handle).priority; }
  @Implementation protected static long nGetID(long handle) { return queue(handle).id; }
}
