package valvavan.hapi;

/**
 * Callbacks for one task type T. UpTaskQueue registers them under the queue's task class.
 */
public interface UpTaskObserver<T extends UpTask> {
    /**
     * A method to be called upon task completion
     * @param task the requesting task.
     */
    void onTaskCompleted(T task);

    /**
     * A method to be called upon task failure
     * @param task the requesting task.
     * @param exception exception object describing the failure
     */
    void onTaskFailed(T task, Exception exception);

    /**
     * A method to be called upon task state change.
     * @param task the requesting task.
     * @param state the new state of the task
     */
    void onTaskStateChanged(T task, UpTask.State state);
}
