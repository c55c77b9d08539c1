package valvavan.tasks;

import com.valvavan.fw.CppNativePeer;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import valvavan.core.UpError;

/**
 * Common base for all tasks backed by a native peer.
 */
public abstract class AbstractTask {
    /**
     * fromOrdinal maps an int straight to this order, so reordering or inserting constants changes
     * what each int means. An index outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    public static enum State {
        INITIAL,
        WAITING,
        WAITING_PAUSED,
        PROCESSING,
        PROCESSING_PAUSED,
        SUCCEEDED,
        FAILED,
        CANCELLED;

        static State fromOrdinal(int i) {
            return values[i];
        }
        /**
         * Cached once because values() returns a new array copy on every call.
         */
        private static final State[] values = values();
    }

    public static interface Continuation<T extends AbstractTask> {
        void onTaskDone(T task);
    }

    /**
     * default time out is two minutes
     */
    private final static int DEFAULT_TIMEOUT_MILLIS = 120000;

    /**
     * control used to cancel this task
     */
    private TaskControl taskControl;

    private final CppNativePeer nativePeer;

    private final Object lock = new Object();
    /**
     * current state
     */
    private State state;
    /**
     * optional failure state
     */
    private Exception failure;
    /**
     * optional continuation you wish to register for when a task is done
     */
    private Continuation continuation;

    AbstractTask(long handle) {
        // Every task starts in INITIAL; only updateState and a timeout in awaitCompletion change
        // it.
        nativePeer = new CppNativePeer(handle, this);
        this.state = State.INITIAL;
    }

    /**
     * Sets the task control; it may only be set once.
     */
    void setTaskControl(TaskControl taskControl) {
        synchronized (lock) {
            if (this.taskControl != null) {
                throw new IllegalStateException("taskControl already set");
            }
            this.taskControl = taskControl;
        }
    }

    long getNativeHandle() {
        return nativePeer.getPointer();
    }

    public final TaskId getTaskId() {
        return TaskId.fromLong(nGetId(getNativeHandle()));
    }


    final long getId() {
        return nGetId(getNativeHandle());
    }

    @Override
    public String toString() {
        return nativePeer.describe(this);
    }

    public final State getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Moves this task to {@code newState}, recording {@code failError} when it failed, and wakes up waiters.
     * Once the task is done, the continuation is notified outside the lock.
     *
     * @return whether the state changed
     * @see #awaitStateChange(long)
     */
    boolean updateState(State newState, UpError failError) {
        boolean changed = false;
        boolean done = false;
        synchronized (lock) {
            // Repeating the current state is a no-op: no notify, no failure update, and the
            // continuation is not called again.
            if (this.state != newState) {
                this.state = newState;
                // failure is only written on FAILED, so it keeps its last value if the state later
                // moves on.
                if (newState == State.FAILED) {
                    this.failure = failError;
                }
                lock.notifyAll();
                changed = true;
                done = this.isDone();
            }
        }
        // Runs outside the lock so the callback can call back into this task without holding the
        // monitor.
        if (done) {
            notifyContinuation();
        }
        return changed;
    }

    private void notifyContinuation() {
        Continuation current;
        synchronized (lock) {
            current = continuation;
        }
        if (current != null) {
            current.onTaskDone(this);
        }
    }

    /**
     * Returns on notify, on timeout, or on interrupt. An interrupt just ends the wait and the
     * caller sees the current state. Object.wait(0) would wait with no limit.
     */
    State awaitStateChange(long timeout) {
        synchronized (lock) {
            try {
                lock.wait(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return this.state;
        }
    }

    /**
     * Waits up to {@code timeout} milliseconds for this task to finish.
     *
     * @throws ExecutionException if the task failed or timed out
     * @throws CancellationException if the task was cancelled
     */
    public final void awaitCompletion(long timeout) throws ExecutionException {
        synchronized (lock) {
            // Starts from the current state, so a task that is already done skips the loop and
            // reports at once.
            State switchState = this.state;
            long waitStart = 0;

            // timeout is the remaining budget: 120000 ms with 30000 ms spent waiting leaves 90000
            // ms for the next wait. A wakeup with no state change simply loops.
            while (!isDone() && timeout > 0 && !Thread.currentThread().isInterrupted()) {
                waitStart = System.currentTimeMillis();
                // Calls wait on the same monitor again; Java monitors are reentrant, and wait
                // releases the lock fully.
                switchState = awaitStateChange(timeout);
                // subtract the time spent waiting
                timeout -= (System.currentTimeMillis() - waitStart);
            }

            // Non-terminal states fall through to the timeout check below.
            switch (switchState) {
                case SUCCEEDED:
                    return;
                case FAILED:
                    throw new ExecutionException(failure);
                case CANCELLED:
                    throw new CancellationException("Task canceled");
                default:
            }

            if (!isDone() && Thread.currentThread().isInterrupted()) {
                throw new ExecutionException(new InterruptedException("Interrupted while waiting"));
            }

            // On timeout the task is marked FAILED here directly. Unlike updateState, this does
            // not notifyAll or call the continuation.
            if (!isDone()) {
                this.state = State.FAILED;
                failure = new TimeoutException("Task timed out");
                throw new ExecutionException(failure);
            }
        }
    }


    /**
     * Waits for this task to finish using the default time out.
     *
     * @throws ExecutionException if the task failed or timed out
     */
    public final void awaitCompletion() throws ExecutionException {
        // 120000 ms, i.e. two minutes.
        awaitCompletion(DEFAULT_TIMEOUT_MILLIS);
    }

    public final boolean cancel() {
        synchronized (lock) {
            // Cleared first, so a task cancelled this way never calls its continuation. The state
            // is not changed here.
            continuation = null;
            if (taskControl != null) {
                return taskControl.cancel(this);
            }
            // Without a TaskControl (the task was never added to a queue) there is nothing to
            // cancel, so it reports false.
            return false;
        }
    }

    public final boolean isCancelled() {
        synchronized (lock) {
            return state == State.CANCELLED;
        }
    }

    /**
     * SUCCEEDED, FAILED and CANCELLED are the only terminal states.
     */
    public final boolean isDone() {
        synchronized (lock) {
            return state == State.SUCCEEDED || state == State.FAILED || state == State.CANCELLED;
        }
    }

    public void setContinuation(Continuation continuation) {
        synchronized (lock) {
            this.continuation = continuation;
        }
    }

    public Exception getFailure() {
        synchronized (lock) {
            return failure;
        }
    }

    private static native long nGetId(long task);
}
