/*
 * Runs a fixed set of tasks as one batch on a TaskScheduler and reports start, errors and
 * completion to an optional BatchTaskObserver. schedule hands the tasks over once; when an
 * observer exists it first subscribes to the scheduler's result stream. Each finished result whose
 * id is in pendingIds removes that id, and the removal that empties the set disposes the
 * subscription and calls onDone. One lock guards pendingIds and the handover, and any schedule
 * call after the first only reports an error.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Immutable group of tasks.
 */
public final class ImmutableBatchTask implements BatchTask {

    /**
     * Set by subscribeToResults only when an observer is given; unsubscribe disposes it and resets
     * it to null.
     */
    private Disposable subscription;
    /**
     * Flipped once by compareAndSet in schedule, so only the first caller, on any thread,
     * schedules the tasks.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Ids of tasks the scheduler accepted and not yet seen finished, guarded by lock; emptying it
     * ends the batch.
     */
    private final Set<Long> pendingIds = new HashSet<Long>();

    private final Object lock = new Object();
    private final Collection<AbstractTask> tasks;
    private final TaskQueue<? extends AbstractTask> queue;
    private final BatchTaskObserver observer;

    protected ImmutableBatchTask(TaskQueue<? extends AbstractTask> queue, Collection<AbstractTask> tasks,
                                 BatchTaskObserver observer) {
        Preconditions.checkNotNull(queue, "priorityGroup");
        Preconditions.checkNotNull(tasks, "tasks");
        // An empty batch is rejected here: with no ids recorded, no result could pass the filter
        // and onDone would never fire.
        Preconditions.checkNonZero(tasks.size(), "tasks cannot be empty");
        // The wrapper is a view, so the clear() in schedule also empties the caller's collection.
        this.tasks = Collections.synchronizedCollection(tasks);
        this.queue = queue;
        this.observer = observer;
    }

    /**
     * Without an observer nothing subscribes to results, so the tasks run but completion is not
     * tracked.
     */
    protected ImmutableBatchTask(TaskQueue<? extends AbstractTask> queue, Collection<AbstractTask> tasks) {
        this(queue, tasks, null);
    }

    public static ImmutableBatchTask create(TaskQueue<? extends AbstractTask> queue,
                                            Collection<AbstractTask> tasks) {
        return new ImmutableBatchTask(queue, tasks);
    }

    public static ImmutableBatchTask create(TaskQueue<? extends AbstractTask> queue,
                                            Collection<AbstractTask> tasks,
                                            BatchTaskObserver observer) {
        return new ImmutableBatchTask(queue, tasks, observer);
    }

    /**
     * The filter is in place before any task is handed over. If addTasks refuses, no ids are
     * recorded, the subscription is dropped and the observer gets onError.
     */
    @Override
    public void schedule(final TaskScheduler scheduler) {
        Preconditions.checkNotNull(scheduler, "scheduler");
        if (scheduled.compareAndSet(false, true)) {
            if (observer != null) {
                subscribeToResults(scheduler);
            }
            // Held while the tasks are handed over: a task may finish before addTasks returns,
            // and its result is matched against the pending ids only once they are recorded.
            synchronized (lock) {
                if (scheduler.addTasks(queue, tasks)) {
                    addPending(tasks);
                } else {
                    unsubscribe();
                    if (observer != null) {
                        observer.onError("Unable to schedule tasks", new RejectedExecutionException("Unable to schedule tasks"));
                    }
                }
            }
            // Runs after both success and refusal, so the batch does not keep its tasks after the
            // one attempt.
            tasks.clear();
        } else {
            // Every later call ends here: the tasks are not added again, only the observer is
            // told.
            if (observer != null) {
                observer.onError("Unable to schedule tasks", new RejectedExecutionException("Unable to schedule tasks"));
            }
        }
    }


    /**
     * The filter passes a result only if its task id is pending and the result is finished, so
     * other batches' results and unfinished updates are dropped; onStart follows the subscription.
     */
    private void subscribeToResults(TaskScheduler scheduler) {
        subscription = scheduler.getResults()
                .filter(new Predicate<TaskResult>() {
                    @Override
                    public boolean test(TaskResult result) {
                        return (isPending(result.getTaskId()) && result.isFinished());
                    }
                })
                .subscribeWith(new DisposableSubscriber<TaskResult>() {

                    @Override
                    public void onNext(TaskResult result) {
                        onResult(result);
                    }

                    // Stream errors and completion are ignored, so neither ends the batch nor
                    // reaches the observer.
                    @Override
                    public void onError(Throwable error) {
                        // no-op
                    }

                    @Override
                    public void onComplete() {
                        // no-op
                    }

                    // Example: pending {7, 9}; the result for 7 leaves {9}, the result for 9
                    // leaves {} and triggers unsubscribe and onDone, both inside the lock.
                    public void onResult(TaskResult result) {
                        synchronized (lock) {
                            pendingIds.remove(result.getTaskId());
                            if (pendingIds.isEmpty()) {
                                unsubscribe();
                                if (observer != null) {
                                    observer.onDone();
                                }
                            }
                        }
                    }
                });
        if (observer != null) {
            observer.onStart();
        }
    }

    /**
     * Works when there is no subscription or it is already disposed; the field always ends up
     * null.
     */
    private void unsubscribe() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();

        subscription = null;
    }

    /**
     * Takes lock itself; Java monitors are reentrant, so calling it while schedule holds lock does
     * not block.
     */
    private void addPending(Collection<AbstractTask> collection) {
        synchronized (lock) {
            for (AbstractTask task : collection) {
                pendingIds.add(task.getId());
            }
        }
    }

    /**
     * Called from the stream's filter on whatever thread emits results, hence the lock.
     */
    private boolean isPending(long taskId) {
        synchronized (lock) {
            return pendingIds.contains(taskId);
        }
    }
}
