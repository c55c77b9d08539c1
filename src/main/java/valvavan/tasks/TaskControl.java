package valvavan.tasks;

import java.util.Collection;

/**
 * Methods for submitting and stopping tasks. Pauses or restarts them.
 */
public interface TaskControl {

    /**
     * Add task to the scheduler.
     * 
     * @param task The task to run.
     * 
     * @return true if the task was queued, false if the task could not be queued.
     */
    public abstract <T extends AbstractTask> boolean start(T task);
    
    /**
     * Request that the task is cancelled.
     * 
     * @param task The task to stop.
     * 
     * @return true if the task was found, false if the task could not be found.
     */
    public abstract <T extends AbstractTask> boolean cancel(T task);

    /**
     * The wildcard lets a collection of any task subclass be passed without copying it into a
     * wider type.
     */
    public abstract <T extends AbstractTask> boolean startAll(Collection<? extends T> collection);

    public abstract <T extends AbstractTask> boolean schedule(T task);

    public abstract <T extends AbstractTask> boolean cancelAll(Collection<? extends T> collection);

    /**
     * Takes tasks, whereas QueueControl.pauseQueues takes queues.
     */
    public abstract <T extends AbstractTask> boolean pauseAll(Collection<? extends T> collection);

}
