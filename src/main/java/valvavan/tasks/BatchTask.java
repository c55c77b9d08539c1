package valvavan.tasks;

/**
 * A batch of tasks.
 */
public interface BatchTask {

    /**
     * Add this batch of tasks to the specified scheduler.
     * @param scheduler Scheduler that the task will be added to.
     */
    void schedule(TaskScheduler scheduler);
}
