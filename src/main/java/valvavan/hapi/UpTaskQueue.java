/*
 * Wraps a native task queue that belongs to a device and is tied to one task class and one queue
 * manager. The create factory fills in a default name, checks the class and manager, makes the
 * native queue and wraps its reference. Adding a task registers it with the manager, adds it on
 * the native side and then points the task back at this queue. Observer calls are handed to the
 * manager under the queue's task class, and equality and hashing use the native queue ID.
 */
package valvavan.hapi;

import com.valvavan.util.UpRuntimeObjectNativePeer;

public final class UpTaskQueue<T extends UpTask> {

    private final UpRuntimeObjectNativePeer peer;
    private final UpTaskQueueManager queueManager;
    private final Class<T> taskClazz;
    private String name;

    private UpTaskQueue(long taskQueueReference, UpTaskQueueManager queueManager,
                        Class<T> clazz) {
        this.peer = new UpRuntimeObjectNativePeer(taskQueueReference, this);
        this.queueManager = queueManager;
        this.taskClazz = clazz;
    }

    static <T extends UpTask> UpTaskQueue<T> create(Class<T> clazz, long deviceNativeReference,
                                                    String name, UpTaskQueueManager manager) {
        // A null name becomes "AnonymousQueue" before the native queue is created; the constructor
        // does not store it.
        if (name == null) name = "AnonymousQueue";
        if (clazz == null) {
            throw new IllegalArgumentException("clazz cannot be null");
        } else if (manager == null) {
            throw new IllegalArgumentException("queueManager cannot be null");
        }
        long nativeReference = createNative(deviceNativeReference, name);
        return new UpTaskQueue<T>(nativeReference, manager, clazz);
    }

    @Override
    public boolean equals(Object o) {
        return (this == o || (o instanceof UpTaskQueue && getID() == ((UpTaskQueue<?>) o).getID()));
    }

    @Override
    public int hashCode() {
        long id = getID();
        // Folds the 64-bit ID into an int: for an ID of 0x1_0000_0002 the high word 1 XOR the low
        // word 2 gives 3.
        return (int) (id ^ (id >>> 32));
    }

    public String getName() {
        // The name is read from native code on the first call and cached, so later changes on the
        // native side are not seen.
        if (name== null) {
            name = getName(peer.getNativeReference());
        }
        return name;
    }

    public long getID() {
        return getID(peer.getNativeReference());
    }

    public long getPriority() {
        return getPriority(peer.getNativeReference());
    }


    /**
     * add task to queue manager and task queue
     * @param task the task to add; ignored if null
     */
    public void addTask(T task){
        if(task != null) {
            // Registration with the manager comes before the native add, so the manager already
            // knows the task when the native queue receives it.
            queueManager.registerTask(task);
            addTask(queueManager.getNativeReference(),
                getNativeReference(), task.getNativeReference());
            // The raw cast lets a queue of any task type be stored in the task, which expects a
            // queue of UpTask or a supertype.
            task.setQueue((UpTaskQueue<? super UpTask>) (UpTaskQueue) this);
        }
    }

    Class<T> getTaskClass() { return this.taskClazz; }


    /**
     * Adds an observer for this queue's task class.
     *
     * @param observer The observer to add.
     */
    public void addTaskObserver(UpTaskObserver<T> observer) {
        // Observers are kept by the manager under the task class, not by this queue, so they are
        // shared with any other queue that uses the same class.
        queueManager.addTaskObserver(taskClazz, observer);
    }

    /**
     * Remove the specified task observer.
     *
     * @param taskClass unused; the queue's own task class is used
     * @param observer The observer to remove.
     * @return the result of the queue manager's removal
     */
    public boolean removeTaskObserver(Class<? extends T> taskClass,
                                      UpTaskObserver<T> observer) {
        return queueManager.removeTaskObserver(taskClazz, observer);
    }

    long getNativeReference() {
        return peer.getNativeReference();
    }

    private static native String getName(long taskQueueReference);
    private static native long getID(long taskQueueReference);
    private static native long getPriority(long taskQueueReference);
    private static native void addTask(long taskQueueManagerReference, long taskQueueReference,
                                       long taskReference);
    private static native long createNative(long deviceNativeReference, String taskQueueName);
}
