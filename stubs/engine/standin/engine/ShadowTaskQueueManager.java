/*
 * Stands in for the natives of valvavan.tasks.TaskQueueManager: the session's task scheduler
 * (see Scheduler), which reports every task state to the manager's onTaskStateChanged.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "valvavan.tasks.TaskQueueManager")
public class ShadowTaskQueueManager {
  @RealObject private Object real;

  private static Scheduler scheduler(long handle) {
    return Handles.get(handle, Scheduler.class);
  }

  @Implementation
  protected long nRegisterTaskListener(long manager) {
    return Handles.put(scheduler(manager).register(real));
  }

  @Implementation
  protected static boolean nAddQueue(long manager, long queue) {
    return scheduler(manager).addQueue(Handles.get(queue, Scheduler.Queue.class));
  }

  @Implementation protected static boolean nRemoveQueues(long manager, long[] ids) { return scheduler(manager).removeQueues(ids); }

  @Implementation
  protected static boolean nAddTasks(long manager, long queueId, long[] taskHandles) {
    List<Task> tasks = new ArrayList<>();
    for (long handle : taskHandles) {
      tasks.add(Handles.get(handle, Task.class));
    }
    return scheduler(manager).addTasks(queueId, tasks);
  }

  @Implementation protected static boolean nRemoveTasks(long manager, long[] ids) { return scheduler(manager).removeTasks(ids); }
  @Implementation protected static boolean nCancelTasks(long manager, long[] ids) { return scheduler(manager).cancelTasks(ids); }
  @Implementation protected static boolean nResumeTasks(long manager, long[] ids) { return scheduler(manager).resumeTasks(ids); }
  @Implementation protected static boolean nPauseTasks(long manager, long[] ids) { return scheduler(manager).pauseTasks(ids); }
  @Implementation protected static boolean nPause(long manager) { return scheduler(manager).setPaused(true); }
  @Implementation protected static boolean nResume(long manager) { return scheduler(manager).setPaused(false); }
  @Implementation protected static boolean nPauseQueues(long manager, long[] ids) { return scheduler(manager).setQueuesPaused(ids, true); }
  @Implementation protected static boolean nResumeQueues(long manager, long[] ids) { return scheduler(manager).setQueuesPaused(ids, false); }
}
