package valvavan.hapi;

import com.valvavan.hapi.UpTaskQueueManagerAccessor;
import com.valvavan.util.AppLog;
import com.valvavan.util.CalledFromNative;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import valvavan.core.UpException;

/**
 * UpTask represents work request item that should be submitted and executed on the
 * operation queue.
 * <p>
 * See UpTask subclasses for specific requests.
 */
public abstract class UpTask
{
    /**************************************************************************
     * State of the task, mapped from its ordinal.
     **************************************************************************/
    public enum State
    {
        NONE,
        WAITING,
        WAITING_PAUSED,
        PROCESSING,
        PROCESSING_PAUSED,
        SUCCEEDED,
        FAILED;

        /**
         * Constant order must match the native state ordinals. An ordinal outside 0 to 6 throws
         * ArrayIndexOutOfBoundsException.
         */
        static State fromOrdinal(int ordinal)
        {
            return values()[ordinal];
        }
    }

    /**************************************************************************
     * Lock used to wait for and signal changes of the task.
     **************************************************************************/
    private final Object lock = new Object();
    /**
     * taskState, error, thenTask and taskQueue are guarded by this. The lock object is used only
     * for wait and notify and guards notified. setError takes lock while holding this, so no code
     * may take this while holding lock.
     */
    private boolean notified;
    private State taskState;
    private Exception error;
    private UpTask thenTask;
    private UpTaskQueue<? super UpTask> taskQueue;
    
    private final UpRuntimeObjectNativePeer peer;
    protected UpTask(long nativeReference)
    {
        // The peer ties the native reference to this wrapper.
        peer = new UpRuntimeObjectNativePeer(nativeReference, this);
    }

    public final long getID()
    {
        return getID(peer.getNativeReference());
    }

    @Override
    public final int hashCode()
    {
        // Folds the 64-bit ID into an int. Example: ID 0x100000002 gives 0x100000002 ^ 0x1 =
        // 0x100000003, truncated to 3.
        long tid = getID();
        return (int) (tid ^ (tid >> 32));
    }
    
    @Override
    public final boolean equals(Object obj)
    {
        // Equality is by native ID, matching hashCode, so two wrappers of the same native task are
        // equal.
        return this == obj || (obj instanceof UpTask && this.getID() == ((UpTask) obj).getID());
    }

    /**************************************************************************
     * Gets state of the task.
     * 
     * @return state of the task, <code>null</code> before the first state change
     **************************************************************************/
    public final State getState()
    {
        synchronized (this)
        {
            return taskState;
        }
    }

    private void setState(State taskState)
    {
        synchronized (this)
        {
            this.taskState = taskState;
        }
    }
    
    /**************************************************************************
     * Wakes all threads waiting in waitOnLock() on this task.
     **************************************************************************/
    protected final void notifyOnLock()
    {
        synchronized (lock)
        {
            notified = true;
            lock.notifyAll();
        }
    }

    /**************************************************************************
     * Waits until notifyOnLock() is called on this task, or returns at once if
     * it has already been called. Interruption ends the wait without an
     * exception and keeps the thread's interrupt status.
     **************************************************************************/
    protected final void waitOnLock()
    {
        synchronized (lock)
        {
            try
            {
                if (!notified)
                {
                    lock.wait();
                }
            }
            catch (InterruptedException e)
            {
                // interruption ends the wait
                Thread.currentThread().interrupt();
            }
        }
    }

    /**************************************************************************
     * Waits until notifyOnLock() is called on this task or the given time
     * has elapsed. Interruption ends the wait without an exception.
     *
     * @param ms number of milliseconds to wait
     
     * @throw java.util.concurrent.TimeoutException if waiting time was elapsed and
     *          notification did not occur.
     **************************************************************************/
    protected final void waitOnLock(int ms) throws TimeoutException
    {
        // The start time is taken before entering the monitor, so time spent waiting for the lock
        // counts toward ms.
        long timestamp = System.nanoTime();
        synchronized (lock)
        {
            try
            {
                if (notified)
                {
                    return;
                }
                // A negative ms throws IllegalArgumentException from Object.wait.
                lock.wait(ms);
                long nanoElapsed = System.nanoTime() - timestamp;
                // A timeout is inferred from elapsed time, not from whether a notification came.
                // Example: with ms = 200 and 200 ms elapsed, 200 <= 200, so a notification
                // arriving at the limit still reports a timeout.
                if (ms <= nanoElapsed / 1000 / 1000)
                {
                    throw new TimeoutException();
                }
            }
            catch (InterruptedException e)
            {
                // interruption ends the wait
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setError(Exception error)
    {
        synchronized (this)
        {
            // The error is stored before waiters are woken, so checkForError sees it.
            this.error = error;
            notifyOnLock(); // unlock waiting processes
            // Fails the whole chain: each following task receives the same error, recursively to
            // the end.
            continueWithThenTaskFailure(error);
        }
    }

    /**************************************************************************
     * Gets error information for the task's execution that has failed.
     * 
     * @return error information, may be <code>null</code> if there is no error
     **************************************************************************/
    public final Exception getError()
    {
        synchronized (this)
        {
            return error;
        }
    }

    final void setQueue(UpTaskQueue<? super UpTask> taskQueue)
    {
        synchronized (this)
        {
            // A task can be added to only one queue, and only once.
            if (this.taskQueue != null)
            {
                throw new IllegalStateException(
                    "task has been already added to queue: " + taskQueue);
            }
            this.taskQueue = taskQueue;
        }
    }

    protected final UpTaskQueue<? super UpTask> getQueue()
    {
        return taskQueue;
    }

    private void continueWithThenTask()
    {
        UpTask task;
        synchronized (this)
        {
            // Read under this, then enqueued outside it, so addTask runs without holding this
            // task's monitor.
            task = thenTask;
        }
        if (task != null)
        {
            UpTaskQueue<? super UpTask> queue = getQueue();
            if (queue == null)
            {
                throw new IllegalStateException(
                    "cannot continue without defined queue: " + this);
            }
            // The following task joins this task's queue and must be of a class that queue
            // accepts.
            if (!queue.getTaskClass().isAssignableFrom(task.getClass()))
            {
                throw new IllegalStateException(
                    "cannot execute task: " + task + " on queue of type: " + queue.getTaskClass());
            }
            AppLog.debug(this, " continuing with :" + task);
            queue.addTask(task);
        }
    }

    private void continueWithThenTaskFailure(Exception t)
    {
        UpTask task;
        synchronized (this)
        {
            task = thenTask;
        }
        if (task != null)
        {
            task.setError(t);
        }
    }

    /**
     * Hook up a task that will get executed when this one completes. Only one following task may be set.
     *
     * @param followingTask When this task is completed, the followingTask will run.
     * @return The followingTask, for hooking more tasks.
     * @throws IllegalStateException if a following task has already been set
     */
    public UpTask then(UpTask followingTask)
    {
        if (followingTask == null)
        {
            throw new IllegalArgumentException("then task cannot be null)");
        }
        synchronized (this)
        {
            if (this.thenTask != null)
            {
                throw new IllegalStateException(
                    "thenTask already defined: " + this.thenTask);
            }
            // Read only when this task succeeds or gets an error, so a following task set after
            // that point never runs.
            this.thenTask = followingTask;
            return followingTask;
        }
    }

    private void checkForError() throws ExecutionException
    {
        // error is null unless the task failed.
        Exception error = this.getError();
        if (error != null)
        {
            throw new ExecutionException(error);
        }
    }

    /**
     * Waits indefinitely until the task signals a state change.
     *
     * @throws ExecutionException If the task failed. The exception's cause will be set to the exception which caused
     *                            the task to fail.
     */
    public final void waitForCompletion() throws ExecutionException
    {
        // In this class notifyOnLock is called only on success or failure.
        waitOnLock();
        checkForError();
    }

    /**
     * Waits until the task signals a state change, up to a maximum number of millis.
     *
     * @throws TimeoutException If the maxWaitInMillis was reached
     * @throws ExecutionException If the task failed. The exception's cause will be set to the exception which caused
     *                            the task to fail.
     */
    public final void waitForCompletion(int maxWaitInMillis) throws ExecutionException, TimeoutException
    {
        waitOnLock(maxWaitInMillis);
        checkForError();
    }

    @CalledFromNative
    private static void stateChangedCallback(UpTaskQueueManager taskQueueManager,
        Class<? extends UpTask> upTaskClass, long taskID, int taskState, String message)
    {
        UpTaskQueueManagerAccessor utils = UpTaskQueueManagerAccessor.getInstance();
        // Unknown IDs are logged and otherwise ignored.
        UpTask task = utils.getTaskForID(taskQueueManager, taskID);
        if (task != null)
        {
            // Stored before delegates fire, so listeners see the new state through getState().
            State state = State.fromOrdinal(taskState);
            task.setState(state);
            // notify delegates
            utils.fireTaskStateChanged(taskQueueManager, upTaskClass, task, state);
            switch (state)
            {
                case SUCCEEDED:
                    // Completion listeners run before the following task is queued and before
                    // waiters are woken.
                    utils.fireTaskCompleted(taskQueueManager, upTaskClass, task);
                    task.continueWithThenTask();
                    break;

                case FAILED:

                    // With a null message a generic error is set, so waiters, following tasks and
                    // failure listeners all see the failure.
                    UpException error = null;

                    if (message != null)
                    {
                        error = new UpException(message);
                    }
                    else
                    {
                        error = new UpException("task failed");
                    }
                    // setError already wakes the waiters and fails the chain.
                    task.setError(error);
                    
                    utils.fireTaskFailed(taskQueueManager, upTaskClass, task, error);
                    break;
                    
                default:
                    // other states do not wake waiting threads
                    return;
            }
            task.notifyOnLock(); // wake threads waiting for completion
        }
        else
        {
            AppLog.error(UpTask.class, "cannot find task for id: " + taskID);
        }
    }

    /**************************************************************************
     * Gets address of the native task object.
     * 
     * @return address of the object
     **************************************************************************/
    public long getNativeReference()
    {
        return peer.getNativeReference();
    }

    protected abstract long registerTaskDelegate(UpTaskQueueManager taskQueueManager, long taskID);
    private static native long getID(long nativeReference);
}
