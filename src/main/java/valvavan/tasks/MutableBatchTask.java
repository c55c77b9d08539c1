/*
 * Runs a batch of tasks that can keep growing after it is scheduled, reporting start, errors and
 * completion to an optional BatchTaskObserver. Before schedule, add only collects tasks; schedule
 * subscribes to results when an observer exists, stores the scheduler and hands the collected
 * tasks over, after which add sends new tasks straight to that scheduler. Accepted ids go into
 * pendingIds and each finished result for one removes it; when the set empties the batch is
 * finished and add refuses more. One lock guards pendingIds, scheduler, finished and the
 * subscription.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mutable group of tasks.
 */
public class MutableBatchTask implements BatchTask {

    private static final String TAG = "MutableBatchTask";

    private final Object lock = new Object();
    private final Set<Long> pendingIds = new HashSet<Long>();
    private final Collection<AbstractTask> tasks;
    private final TaskQueue<? extends AbstractTask> queue;
    private final BatchTaskObserver observer;
    /**
     * Set under lock once pendingIds drains; from then on add returns false.
     */
    private boolean finished;
    /**
     * Null until schedule; add uses it to choose between buffering and scheduling at once.
     */
    private TaskScheduler scheduler;
    /**
     * Only the first schedule call passes its compareAndSet.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);
    private Disposable subscription;


    public MutableBatchTask(TaskQueue<? extends AbstractTask> queue, Collection<AbstractTask> tasks,
                            BatchTaskObserver observer) {
        Preconditions.checkNotNull(queue, "priorityGroup");
        Preconditions.checkNotNull(tasks, "tasks");
        // Kept as given and may be empty; add fills it before scheduling and schedule clears it
        // after the handover, which empties the caller's collection too.
        this.tasks = tasks;
        this.queue = queue;
        this.observer = observer;
    }

    /**
     * Starts empty, to be filled through add.
     */
    public MutableBatchTask(TaskQueue<? extends AbstractTask> queue, BatchTaskObserver observer) {
        this(queue, new ArrayList<AbstractTask>(), observer);
    }

    @Override
    public void schedule(TaskScheduler scheduler) {
        Preconditions.checkNotNull(scheduler, "scheduler");
        if (scheduled.compareAndSet(false, true)) {
            if (observer != null) {
                subscribeToResults(scheduler);
            }
            // Under the lock, as in add(): a task may finish before addTasks returns.
            synchronized (lock) {
                this.scheduler = scheduler;
                scheduleTasks(queue, tasks);
            }
            // From here on new tasks never enter this collection, because scheduler is set and add
            // routes them to scheduleTasks.
            tasks.clear();
        } else {
            // Now what? we're already running, do we throw to alert the callee that they
            // don't actually have the return value of all tasks?
            if (observer != null) {
                observer.onError("Unable to schedule tasks", new RejectedExecutionException("Unable to schedule tasks"));
            }
        }
    }

    /**
     * Caller must hold lock with scheduler set. Ids are recorded only if addTasks accepts the
     * collection; on refusal the observer gets onError but the batch keeps its earlier ids and
     * carries on.
     */
    private boolean scheduleTasks(TaskQueue<? extends AbstractTask> queue, Collection<AbstractTask> tasks) {
        boolean added = scheduler.addTasks(queue, tasks);
        if (added) {
            for (AbstractTask task : tasks) {
                pendingIds.add(task.getId());
            }
        } else {
            if (observer != null) {
                observer.onError("Unable to schedule tasks", new RejectedExecutionException("Unable to schedule tasks"));
            }
        }
        return added;
    }

    public boolean add(AbstractTask task) {
        return add(Collections.singletonList(task));
    }

    /**
     * Example: tasks added before schedule sit in tasks and return addAll's result; one added
     * after schedule goes to the scheduler and returns whether it was accepted; once finished, add
     * changes nothing and returns false.
     */
    public boolean add(Collection<AbstractTask> newTasks) {
        synchronized (lock) {
            if (!finished) {
                if (scheduler == null) {
                    return tasks.addAll(newTasks);
                } else {
                    return scheduleTasks(queue, newTasks);
                }
            }
        }
        return false;
    }

    private void subscribeToResults(TaskScheduler scheduler) {
        // Returns early so a second subscription is never made over the first.
        if (subscription != null) {
            return;
        }
        subscription = scheduler.getResults()
                .filter(new Predicate<TaskResult>() {
                    @Override
                    public boolean test(TaskResult result) {
                        return (isPending(result) && result.isFinished());
                    }
                })
                .subscribeWith(new DisposableSubscriber<TaskResult>() {

                    @Override
                    public void onNext(TaskResult result) {
                        onResult(result);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // no-op
                    }

                    @Override
                    public void onComplete() {
                        // no-op
                    }

                    public void onResult(TaskResult result) {
                        handleResult(result);
                    }
                });
        if (observer != null) {
            observer.onStart();
        }
    }

    /**
     * Example: pending {4}; add puts 5, giving {4, 5}; the result for 4 leaves {5}, so the batch
     * goes on. If 4 finishes before 5 is added, the set empties, the batch finishes and that add
     * returns false.
     */
    private void handleResult(TaskResult result) {
        synchronized (lock) {
            pendingIds.remove(result.getTaskId());
            // The first result that empties pendingIds finishes the batch. onDone is called
            // outside the lock.
            if (pendingIds.isEmpty()) {
                unsubscribe();
                finished = true;
            }
        }
        // onDone runs after the lock is released, so observer code does not run while holding
        // lock.
        if (observer != null && finished) {
            observer.onDone();
        }
    }

    /**
     * Reentrant monitor, so the call from handleResult under lock works; returns early when there
     * is nothing to dispose.
     */
    private void unsubscribe() {
        synchronized (lock) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            } else {
                return;
            }
            subscription = null;
        }
    }

    /**
     * Called from the stream's filter on the emitting thread, hence the lock.
     */
    private boolean isPending(TaskResult result) {
        synchronized (lock) {
            return pendingIds.contains(result.getTaskId());
        }
    }
}
