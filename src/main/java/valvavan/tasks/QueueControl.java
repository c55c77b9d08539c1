package valvavan.tasks;

import java.util.Collection;

/**
 * Interface to pause or resume task queues.
 */
public interface QueueControl {

    /**
     * Pause all specified queues.
     *
     * @param queues the queues to pause
     */
    public abstract boolean pauseQueues(Collection<TaskQueue<?>> queues);

    /**
     * Pause a queue.
     *
     * @param queue The queue to pause.
     */
    public abstract boolean pause(TaskQueue<?> queue);


    /**
     * Resume all specified queues.
     *
     * @param queues the queues to resume
     */
    public abstract boolean resumeAll(Collection<TaskQueue<?>> queues);

    /**
     * Resumes a queue.
     *
     * @param queue The queue to resume.
     */
    public abstract boolean resume(TaskQueue<?> queue);
}
