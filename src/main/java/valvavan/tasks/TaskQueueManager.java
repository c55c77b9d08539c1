package valvavan.tasks;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.NativeCallback;
import com.valvavan.util.NativePeer;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvavan.core.UpError;

/**
 * Manages multiple task queues, their lifecycles, and task processing.
 */
public final class TaskQueueManager implements QueueControl, TaskControl, TaskScheduler {

  private static final String TAG = "TaskQueueManager";

  private final NativePeer nativePeer;
  private final NativePeer listenerPeer;

  /**
   * Only tasks added through addTask/addTasks are kept here, so native state callbacks can be
   * matched to them. Entries leave through removeTask/removeTasks, including the automatic removal
   * of finished tasks. The map is concurrent, so the native callback and caller threads can read
   * and change it without extra locking.
   */
  private final Map<Long, AbstractTask> tasksById = new ConcurrentHashMap<>();
  /**
   * Every state callback for a tracked task is pushed here, including repeats of the same state.
   */
  private final FlowableProcessor<TaskResult> resultsProcessor = PublishProcessor.create();

  private int queueCount;

  /**
   * Create a new TaskQueueManager using the supplied native handle.
   *
   * @param pContext the native pointer to a native task queue manager object.
   */
  public TaskQueueManager(long pContext) {
    this.nativePeer = new CppNativePeer(pContext, this);

    // Non-static native call, so the native side receives this instance along with the manager
    // pointer. The returned listener handle is held in its own peer.
    long pListener = nRegisterTaskListener(pContext);
    this.listenerPeer = new CppNativePeer(pListener);

    // The manager starts resumed; callers must call pause() to hold work.
    resume();
  }

  /**
   * @return the native handle
   */
  long getNativeHandle() {
    return nativePeer.getPointer();
  }

  /**
   * Create a task queue with the given name and add it to this manager.
   *
   * @param priority the priority of the queue
   * @param name the name of the queue
   * @return the created queue
   */
  public <T extends AbstractTask> TaskQueue<T> createQueue(long priority, String name) {
    queueCount += 1;
    TaskQueue<T> queue = TaskQueue.create(priority, name, this);
    // The queue is created with this manager as its controller before its handle is attached to
    // the manager's native object.
    nAddQueue(getNativeHandle(), queue.getNativeHandle());
    return queue;
  }

  /**
   * Pauses all queues.
   *
   * @return true if the queues were paused
   */
  public boolean pause() {
    return nPause(getNativeHandle());
  }

  /**
   * Resumes paused queues.
   *
   * @return true if the queues were resumed
   */
  public boolean resume() {
    return nResume(getNativeHandle());
  }

  /**
   * Convenience method to remove a single queue. This method is equivalent to
   * <code>removeQueues(Collections.singleton(queue))</code>
   *
   * @param queue the queue to be removed
   * @return true if the queue was removed
   */
  public boolean removeQueue(TaskQueue<?> queue) {
    Preconditions.checkNotNull(queue, "queue");
    // Single-element array, so single and bulk removal share one native entry point.
    long[] queueIdArray = {queue.getId().getValue()};
    return nRemoveQueues(getNativeHandle(), queueIdArray);
  }

  /**
   * Removes the specified queues.
   *
   * @param queues the TaskQueues to remove
   * @return true if the queues were removed
   */
  public boolean removeQueues(Collection<TaskQueue<?>> queues) {
    Preconditions.checkNotNull(queues, "queues");
    // An empty collection passes an empty array to native code.
    long[] queueIdArray = queueIds(queues);
    return nRemoveQueues(getNativeHandle(), queueIdArray);
  }

  @Override
  public boolean pause(TaskQueue<?> queue) {
    Preconditions.checkNotNull(queue, "queue");
    long[] queueIdArray = {queue.getId().getValue()};
    return nPauseQueues(getNativeHandle(), queueIdArray);
  }

  @Override
  public boolean pauseQueues(Collection<TaskQueue<?>> queues) {
    Preconditions.checkNotNull(queues, "queues");
    long[] queueIdArray = queueIds(queues);
    return nPauseQueues(getNativeHandle(), queueIdArray);
  }

  @Override
  public boolean resume(TaskQueue<?> queue) {
    Preconditions.checkNotNull(queue, "queue");
    long[] queueIdArray = {queue.getId().getValue()};
    return nResumeQueues(getNativeHandle(), queueIdArray);
  }

  @Override
  public boolean resumeAll(Collection<TaskQueue<?>> queues) {
    Preconditions.checkNotNull(queues, "queues");
    long[] queueIdArray = queueIds(queues);
    return nResumeQueues(getNativeHandle(), queueIdArray);
  }

  /**
   * Removes the specified task from all queues and stops tracking it. See the
   * {@linkplain AbstractTask} class description for maintaining a reference to a given task
   *
   * @param task the task that should be removed from its queues
   * @return true if the task was removed
   */
  public <T extends AbstractTask> boolean removeTask(T task) {
    Preconditions.checkNotNull(task, "task");

    TaskId taskId = task.getTaskId();
    // Tracking is dropped before the native call, so later callbacks for this task are ignored
    // even if nRemoveTasks returns false.
    tasksById.remove(task.getId());

    long[] taskIds = {taskId.getValue()};
    return nRemoveTasks(getNativeHandle(), taskIds);
  }

  /**
   * Removes the specified tasks from all queues and stops tracking them. See the
   * {@linkplain AbstractTask} class description for maintaining a reference to a given task
   *
   * @param tasks the tasks that should be removed from their queues
   * @return true if the tasks were removed
   */
  public <T extends AbstractTask> boolean removeTasks(Collection<? extends T> tasks) {
    Preconditions.checkNotNull(tasks, "tasks");
    // All tasks are untracked first, whatever the native removal returns.
    for (T task : tasks) {
      tasksById.remove(task.getId());
    }
    long[] taskIds = taskIds(tasks);
    return nRemoveTasks(getNativeHandle(), taskIds);
  }

  /**
   * Passes the task to the native resume operation, so the scheduler runs it.
   *
   * @param task the task
   */
  @Override
  public <T extends AbstractTask> boolean start(T task) {
    Preconditions.checkNotNull(task, "task");
    long[] taskArray = {task.getTaskId().getValue()};
    return nResumeTasks(getNativeHandle(), taskArray);
  }

  /**
   * Passes the tasks to the native resume operation, so the scheduler runs them.
   *
   * @param tasks the tasks
   */
  @Override
  public <T extends AbstractTask> boolean startAll(Collection<? extends T> tasks) {
    Preconditions.checkNotNull(tasks, "tasks");
    long[] taskIds = taskIds(tasks);
    return nResumeTasks(getNativeHandle(), taskIds);
  }

  /**
   * Passes the task to the native cancel operation.
   *
   * @param task the task to cancel
   */
  @Override
  public <T extends AbstractTask> boolean cancel(T task) {
    Preconditions.checkNotNull(task, "task");
    long[] taskIds = {task.getTaskId().getValue()};
    return nCancelTasks(getNativeHandle(), taskIds);
  }

  /**
   * Passes the tasks to the native cancel operation.
   *
   * @param tasks the tasks to cancel
   */
  @Override
  public <T extends AbstractTask> boolean cancelAll(Collection<? extends T> tasks) {
    Preconditions.checkNotNull(tasks, "tasks");
    long[] taskIds = taskIds(tasks);
    return nCancelTasks(getNativeHandle(), taskIds);
  }

  /**
   * Passes the task to the native pause operation.
   *
   * @param task the task to pause
   */
  @Override
  public <T extends AbstractTask> boolean schedule(T task) {
    Preconditions.checkNotNull(task, "task");
    long[] taskIds = {task.getTaskId().getValue()};
    return nPauseTasks(getNativeHandle(), taskIds);
  }

  /**
   * Passes the tasks to the native pause operation.
   *
   * @param tasks the tasks to pause
   */
  @Override
  public <T extends AbstractTask> boolean pauseAll(Collection<? extends T> tasks) {
    Preconditions.checkNotNull(tasks, "tasks");
    long[] taskIds = taskIds(tasks);
    return nPauseTasks(getNativeHandle(), taskIds);
  }

  /**
   * Ids are written in the collection's iteration order into an array sized from size(). The
   * collection must not change while this runs.
   */
  private static <T extends AbstractTask> long[] taskIds(Collection<? extends T> tasks) {
    long[] taskIds = new long[tasks.size()];
    int i = 0;
    for (T task : tasks) {
      taskIds[i] = task.getTaskId().getValue();
      i++;
    }
    return taskIds;
  }

  private static long[] queueIds(Collection<TaskQueue<?>> queues) {
    long[] array = new long[queues.size()];
    int i = 0;
    for (TaskQueue<?> queue : queues) {
      array[i] = queue.getId().getValue();
      i++;
    }
    return array;
  }

  @Override
  public <T extends AbstractTask> boolean addTask(TaskQueue<? extends T> queue, T task) {
    // The task gets its control and is tracked before the native add, so callbacks resolve as soon
    // as native code holds it. If nAddTasks returns false, the task stays tracked.
    task.setTaskControl(this);
    tasksById.put(task.getId(), task);
    long qId = queue.getId().getValue();
    // Adding passes native task handles, while remove, cancel, pause and resume pass task ids.
    long[] taskHandles = {task.getNativeHandle()};
    return nAddTasks(getNativeHandle(), qId, taskHandles);
  }

  @Override
  public <T extends AbstractTask> boolean addTasks(TaskQueue<? extends T> queue, Collection<? extends T> tasks) {
    // Neither the queue nor the collection is null-checked here; a null fails with
    // NullPointerException. An empty collection sends an empty handle array.
    long qId = queue.getId().getValue();
    long[] taskHandles = new long[tasks.size()];
    int i = 0;
    for (T task : tasks) {
      task.setTaskControl(this);
      taskHandles[i] = task.getNativeHandle();
      tasksById.put(task.getId(), task);
      i++;
    }
    return nAddTasks(getNativeHandle(), qId, taskHandles);
  }

  @Override
  public Flowable<TaskResult> getResults() {
    // The processor itself is handed out as the results stream.
    return resultsProcessor;
  }

  /**
   * Called from native code. Callbacks for unknown or already removed task ids are dropped without
   * publishing a result.
   */
  @NativeCallback
  private void onTaskStateChanged(long taskId, long queueId, int stateOrdinal, UpError error) {
    AbstractTask task = tasksById.get(taskId);
    if (task == null) {
      return;
    }

    AbstractTask.State state = AbstractTask.State.fromOrdinal(stateOrdinal);
    boolean actualStateChange = task.updateState(state, error);
    // A result is published for every callback of a tracked task, even when the state did not
    // change.
    resultsProcessor.onNext(new TaskResult(queueId, taskId, state));

    // Only a real change into a terminal state removes the task. A repeated terminal state is only
    // logged. Removal goes through removeTask, which also asks native code to drop the task.
    if (actualStateChange) {
      switch (state) {
      // Finished tasks are removed so they are not kept around forever
      case FAILED:
      case CANCELLED:
      case SUCCEEDED:
        removeTask(task);
        break;
      }
    } else {
      UpLog.debug(TAG, "Same state changed:" + state + " for task: " + task);
    }
  }

  private static native boolean nAddQueue(long pManager, long pQueue);

  private static native boolean nRemoveQueues(long pManager, long[] queueIds);

  private static native boolean nAddTasks(long pManager, long queueId, long[] pTasks);

  private static native boolean nRemoveTasks(long pManager, long[] taskIds);

  private static native boolean nCancelTasks(long pManager, long[] taskIds);

  private static native boolean nResumeTasks(long pManager, long[] taskIds);

  private static native boolean nPause(long pManager);

  private static native boolean nResume(long pManager);

  private static native boolean nPauseTasks(long pManager, long[] taskIds);

  private static native boolean nPauseQueues(long pManager, long[] queueIds);

  private static native boolean nResumeQueues(long pManager, long[] queueIds);

  private native long nRegisterTaskListener(long pManager);

}
