/*
 * Immutable record of one task state change, holding the queue id, task id and new state;
 * TaskQueueManager emits one for each native state callback on a tracked task.
 */
package valvavan.tasks;

public class TaskResult {
  private final long queueId;
  private final long taskId;
  private final AbstractTask.State state;

  public TaskResult(long queueId, long taskId, AbstractTask.State state) {
    this.queueId = queueId;
    this.taskId = taskId;
    this.state = state;
  }

  public AbstractTask.State getState() {
    return state;
  }

  public long getTaskId() {
    return taskId;
  }

  public long getQueueId() {
    return queueId;
  }

  /**
   * True only for the three terminal states SUCCEEDED, FAILED and CANCELLED.
   */
  public boolean isFinished() {
    return state == AbstractTask.State.SUCCEEDED || state == AbstractTask.State.FAILED
        || state == AbstractTask.State.CANCELLED;
  }
}
