/*
 * Wraps a native task scheduler. Construction creates the scheduler from the client's native
 * handle and starts it running. Queues created here are attached to it, and pause and resume
 * toggle it while tracking whether it is paused. Tasks register themselves by ID so that they can
 * be looked up later, including through the accessor installed in the static block, which also
 * routes task events to observers. Observers are kept per task class in three maps: every observer
 * goes in the base map, and those that also implement the result or progress interfaces go in the
 * matching extra map, so each kind of event reaches only observers able to handle it.
 */
package valvavan.hapi;

import com.valvavan.hapi.ClassListenerMap;
import com.valvavan.hapi.TaskQueueManagerAccessor;
import com.valvavan.util.AppLog;
import com.valvavan.util.ListenerInvoker;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public final class UpTaskQueueManager extends UpService {
    /**
     * Holds one native delegate per concrete task class, created the first time a task of that
     * class registers. It is guarded by its own lock rather than this object's.
     */
    private final Map<Class<? extends UpTask>, UpRuntimeObjectNativePeer> delegatePeers = new HashMap<Class<? extends UpTask>, UpRuntimeObjectNativePeer>();
    private final UpRuntimeObjectNativePeer peer;
    /**
     * Starts true so that the constructor's resume() call actually reaches the native scheduler.
     * Pause and resume check it, which makes repeated calls do nothing.
     */
    private boolean schedulerPasued = true;
    private final Map<Long, UpTask> taskMapping = new HashMap<Long, UpTask>(); // Keeps registered tasks reachable until they are unregistered
    /**
     * Every observer added is stored here, and the two maps below hold only the subset that also
     * implement the result or progress observer interfaces.
     */
    private ClassListenerMap<UpTaskObserver<?>> taskObserverMap = new ClassListenerMap<UpTaskObserver<?>>();
    private ClassListenerMap<UpTaskResultObserver<?, ?>> taskResultObserverMap = new ClassListenerMap<UpTaskResultObserver<?, ?>>();
    private ClassListenerMap<UpTaskProgressObserver<?, ?>> taskStreamObserverMap = new ClassListenerMap<UpTaskProgressObserver<?, ?>>();
    static {
        // Lets the service registry build this manager on demand for a given Valvavan instance.
        registerServiceFactory(UpTaskQueueManager.class, new UpServiceFactory<UpTaskQueueManager>() {
            @Override
            protected UpTaskQueueManager createService(Valvavan hApi) {
                return new UpTaskQueueManager(hApi);
            }
        });
        // Gives code in com.valvavan.hapi access to package-private members of this class without
        // making them public.
        TaskQueueManagerAccessor.setInstance(new TaskQueueManagerAccessor() {
            @Override
            public long getSchedulerReference(UpTaskQueueManager manager) {
                return manager.getNativeReference();
            }

            @Override
            public UpTask getTaskForID(UpTaskQueueManager manager, long taskID) {
                return manager.getTaskForID(taskID);
            }

            @Override
            public <T extends UpTask> void fireTaskStateChanged(UpTaskQueueManager manager, Class<? extends T> taskClass, T task, UpTask.State state) {
                manager.fireTaskStateChanged(taskClass, task, state);
            }

            @Override
            public <T extends UpTask> void fireTaskFailed(UpTaskQueueManager manager, Class<? extends T> taskClass, T task, Exception exception) {
                manager.fireTaskFailed(taskClass, task, exception);
            }

            @Override
            public <T extends UpTask> void fireTaskCompleted(UpTaskQueueManager manager, Class<? extends T> taskClass, T task) {
                manager.fireTaskCompleted(taskClass, task);
            }

            @Override
            public <T extends UpTask & Future<R>, R> void fireTaskResultReceived(UpTaskQueueManager manager, Class<? extends T> taskClass, T task, R result) {
                manager.fireTaskResultReceived(taskClass, task, result);
            }

            @Override
            public <T extends UpTask & UpProgressObservable<T, R>, R> void fireTaskStreamStarted(UpTaskQueueManager manager, Class<? extends T> taskClass, T task) {
                // Calls the private fireTaskStreamStarted, which is reachable here because this
                // anonymous class is nested inside the manager.
                manager.fireTaskStreamStarted(taskClass, task);
            }

            @Override
            public <T extends UpTask & UpProgressObservable<T, R>, R> void fireTaskStreamResultReceived(UpTaskQueueManager manager, Class<? extends T> taskClass, T task, R result) {
                manager.fireTaskStreamResultReceived(taskClass, task, result);
            }

            @Override
            public <T extends UpTask & UpProgressObservable<T, R>, R> void fireTaskStreamClosed(UpTaskQueueManager manager, Class<? extends T> taskClass, T task) {
                manager.fireTaskStreamClosed(taskClass, task);
            }
        });
    }

    UpTaskQueueManager(Valvavan hApi) {
        super(hApi);
        // The native scheduler is created from the client's native handle and then wrapped in a
        // peer tied to this manager.
        long reference = createScheduler(hApi.getNativeReference());
        peer = new UpRuntimeObjectNativePeer(reference, this);
        // Because schedulerPasued starts true, this call runs resumeScheduler and leaves the
        // manager running once construction finishes.
        resume();
    }

    private static native long createScheduler(long clientReference);

    /**
     * Synchronized with resume so that the flag and the native call change together. Calling pause
     * when the scheduler is already paused does nothing.
     */
    public synchronized void pause() {
        if (!schedulerPasued) {
            pauseScheduler(peer.getNativeReference());
            schedulerPasued = true;
        }
    }

    public synchronized void resume() {
        if (schedulerPasued) {
            resumeScheduler(peer.getNativeReference());
            schedulerPasued = false;
        }
    }

    /**
     * Builds the Java queue first and then attaches its native handle to this scheduler. Unlike
     * pause and resume, this method is not synchronized.
     */
    public <T extends UpTask> UpTaskQueue<T> createQueue(Class<T> taskClass, long queueId, String taskQueueId) {
        UpTaskQueue<T> queue = UpTaskQueue.create(taskClass, queueId, taskQueueId, this);
        addQueue(peer.getNativeReference(), queue.getNativeReference());
        return queue;
    }

    /**
     * Stores the task under its ID, replacing any earlier task with the same ID, and then makes
     * sure a native delegate exists for the task's concrete class.
     */
    synchronized void registerTask(UpTask task) {
        taskMapping.put(task.getID(), task);
        registerTaskClassDelegate(task);
    }

    /**
     * Only drops the ID mapping; the class delegate created at registration stays in
     * delegatePeers.
     */
    synchronized void unregisterTask(long taskID) {
        taskMapping.remove(taskID);
    }

    /**
     * Returns null for IDs that were never registered or have already been unregistered. The
     * accessor exposes this lookup to other code.
     */
    synchronized UpTask getTaskForID(long taskID) {
        return taskMapping.get(taskID);
    }

    /**
     * A null listener is silently ignored, but a non-null listener with a null class throws. A
     * listener implementing both UpTaskResultObserver and UpTaskProgressObserver ends up in all
     * three maps under the same class.
     */
    public <R, T extends UpTask, O extends UpTaskObserver<? super T>> void addTaskObserver(Class<? extends T> taskClass, O listener) {
        if (listener != null) {
            if (taskClass == null) {
                throw new IllegalArgumentException();
            } else {
                taskObserverMap.add(taskClass, listener);
                if (listener instanceof UpTaskResultObserver) {
                    UpTaskResultObserver<?, ?> resultListener = (UpTaskResultObserver<?, ?>)listener;
                    taskResultObserverMap.add(taskClass, resultListener);
                }
                if (listener instanceof UpTaskProgressObserver) {
                    UpTaskProgressObserver<?, ?> resultListener = (UpTaskProgressObserver<?, ?>)listener;
                    taskStreamObserverMap.add(taskClass, resultListener);
                }
            }
        }
    }

    /**
     * Removes the listener from each map it could have been added to, though the return value
     * comes from the base map alone.
     */
    public <T extends UpTask> boolean removeTaskObserver(Class<? extends T> taskClass, UpTaskObserver<T> listener) {
        boolean removed = taskObserverMap.remove(taskClass, listener);
        if (listener instanceof UpTaskResultObserver) {
            UpTaskResultObserver<?, ?> resultListener = (UpTaskResultObserver<?, ?>) listener;
            taskResultObserverMap.remove(taskClass, resultListener);
        }
        if (listener instanceof UpTaskProgressObserver) {
            UpTaskProgressObserver<?, ?> resultListener = (UpTaskProgressObserver<?, ?>) listener;
            taskStreamObserverMap.remove(taskClass, resultListener);
        }
        return removed;
    }

    /**
     * Shared path for the state, failure and completion events, which any observer in the base map
     * can receive.
     */
    private <T extends UpTask> void fireTaskObserverListeners(final Class<? extends T> taskClass, final ListenerInvoker<UpTaskObserver<T>> listener) {
        taskObserverMap.fire(taskClass, listener);
    }

    /**
     * Captures task and state in the invoker so that the map can call each matching observer with
     * the same values.
     */
    final <T extends UpTask> void fireTaskStateChanged(final Class<? extends T> taskClass, final T task, final UpTask.State state) {
        fireTaskObserverListeners(taskClass, new ListenerInvoker<UpTaskObserver<T>>() {
            public final void fireListener(UpTaskObserver<T> observer) {
                observer.onTaskStateChanged(task, state);
            }
        });
    }

    final <T extends UpTask> void fireTaskFailed(final Class<? extends T> taskClass, final T task, final Exception failure) {
        fireTaskObserverListeners(taskClass, new ListenerInvoker<UpTaskObserver<T>>() {
            public final void fireListener(UpTaskObserver<T> observer) {
                observer.onTaskFailed(task, failure);
            }
        });
    }

    final <T extends UpTask> void fireTaskCompleted(final Class<? extends T> taskClass, final T task) {
        fireTaskObserverListeners(taskClass, new ListenerInvoker<UpTaskObserver<T>>() {
            public final void fireListener(UpTaskObserver<T> observer) {
                observer.onTaskCompleted(task);
            }
        });
    }

    /**
     * Uses the result map, so only observers that implement UpTaskResultObserver and were added
     * for this class are notified.
     */
    final <T extends UpTask & Future<R>, R> void fireTaskResultReceived(final Class<? extends T> taskClass, final T task, final R result) {
        taskResultObserverMap.fire(taskClass, new ListenerInvoker<UpTaskResultObserver<T, R>>() {
            public final void fireListener(UpTaskResultObserver<T, R> observer) {
                observer.onTaskResultReceived(task, result);
            }
        });
    }

    /**
     * Stream events go only to observers that implement UpTaskProgressObserver, and the started,
     * updated and closed notifications all use this one map.
     */
    private <T extends UpTask & UpProgressObservable<T, R>, R> void fireTaskStreamStarted(final Class<? extends T> taskClass, final T task) {
        taskStreamObserverMap.fire(taskClass, new ListenerInvoker<UpTaskProgressObserver<T, R>>() {
            public final void fireListener(UpTaskProgressObserver<T, R> observer) {
                observer.onTaskStreamStarted(task);
            }
        });
    }

    final <T extends UpTask & UpProgressObservable<T, R>, R> void fireTaskStreamResultReceived(final Class<? extends T> taskClass, final T task, final R result) {
        taskStreamObserverMap.fire(taskClass, new ListenerInvoker<UpTaskProgressObserver<T, R>>() {
            public final void fireListener(UpTaskProgressObserver<T, R> observer) {
                // Each stream result reaches observers as an update through onTaskStreamUpdated.
                observer.onTaskStreamUpdated(task, result);
            }
        });
    }

    final <T extends UpTask & UpProgressObservable<T, R>, R> void fireTaskStreamClosed(final Class<? extends T> taskClass, final T task) {
        taskStreamObserverMap.fire(taskClass, new ListenerInvoker<UpTaskProgressObserver<T, R>>() {
            public final void fireListener(UpTaskProgressObserver<T, R> observer) {
                observer.onTaskStreamClosed(task);
            }
        });
    }

    /**
     * Keyed by the task's runtime class, so a subclass gets its own delegate. The check and the
     * insert both happen under the delegatePeers lock, so two new tasks of the same class create
     * only one delegate between them.
     */
    private void registerTaskClassDelegate(UpTask task) {
        Class<?> taskClass = task.getClass();
        synchronized(delegatePeers) {
            if (!delegatePeers.containsKey(taskClass)) {
                // The task creates its native delegate against this manager's scheduler handle.
                // The returned handle is logged in hex and then kept alive in a peer.
                long delegateReference = task.registerTaskDelegate(this, peer.getNativeReference());
                AppLog.d(this, "Registering delegate for class: " + taskClass + ", peer: 0x" + Long.toHexString(delegateReference));
                UpRuntimeObjectNativePeer delegatePeer = new UpRuntimeObjectNativePeer(delegateReference);
                delegatePeers.put(task.getClass(), delegatePeer);
            }
        }
    }

    private static native void resumeScheduler(long schedulerReference);

    private static native void pauseScheduler(long schedulerReference);

    private static native void addQueue(long schedulerReference, long queueReference);

    /**
     * Package-private; the accessor in the static block makes it available outside this package.
     */
    long getNativeReference() {
        return peer.getNativeReference();
    }
}
