package valvavan.tasks;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.NativePeer;
import com.valvavan.util.Preconditions;

/**
 * TaskQueue represents a unique value that is handled internally to the
 * TaskScheduler. TaskQueue values are created by the TaskScheduler so that it
 * has an opaque identification value that can be used for uniquely identifying
 * groups of tasks it manages for the consumer.
 *
 * Tasks queues can be lifecycled from the TaskQueue object itself, by using the
 * pause() or resume() methods. Also, queue related information can be retrieved
 * by the consumer (outside the context of the TaskScheduler) such as the name of
 * the queue, priority, as well as queue id.
 *
 * @param <T> the subclass of AbstractTask held by this queue
 */
public final class TaskQueue<T extends AbstractTask> {

    private final NativePeer peer;
    /**
     * Read from native code once at creation and then cached. equals and hashCode depend on it, so
     * it must not change.
     */
    private final TaskQueueId id;
    private final QueueControl control;

    private TaskQueue(long nativeHandle, TaskQueueId id, QueueControl control) {
        this.peer = new CppNativePeer(nativeHandle, this);
        this.id = id;
        this.control = control;
    }

    long getNativeHandle() {
        return peer.getPointer();
    }

    /**
     * Create a group using the specified name.
     *
     * @param priority The priority of this group.
     * @param name     The name associated with this group.
     * @return the newly created group.
     */
    static <T extends AbstractTask> TaskQueue<T> create(long priority, String name, QueueControl control) {
        Preconditions.checkNotNull(control, "queueControl");
        // The queue is backed by the handle nCreate returns, and its id is read from that handle.
        // name is not null-checked.
        long handle = nCreate(priority, name);
        long numericId = nGetID(handle);
        return new TaskQueue<>(handle, TaskQueueId.fromLong(numericId), control);
    }

    /**
     * Retrieves the name of a given group.
     * Beware that groups might have the same name.
     *
     * @return a String representation of the group name.
     */
    public String getName() {
        return nGetName(getNativeHandle());
    }

    /**
     * Retrieves the priority of a given group.
     *
     * @return a long value representing the group priority.
     */
    public long getPriority() {
        return nGetPriority(getNativeHandle());
    }

    /**
     * Retrieves the ID of a given group.
     */
    public TaskQueueId getId() {
        return id;
    }

    /**
     * Retrieves the long value of the ID of a given group.
     *
     * @return the id of the group.
     */
    public long getNumericId() {
        // Reads the id from native code on every call, whereas getId() returns the value cached at
        // creation.
        return nGetID(getNativeHandle());
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal queues produce equal hash codes.
        return id.hashCode();
    }

    /**
     * Two TaskQueue objects are equal if they have the same queue id.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TaskQueue) {
            // Two distinct TaskQueue objects with the same id are equal whatever their element
            // type, because the type parameter is erased.
            return id.equals(((TaskQueue<?>) obj).id);
        }

        return false;
    }

    /**
     * Pauses the task queue delegated for this TaskQueue instance.
     *
     * @return true if queue was paused, false otherwise.
     */
    public boolean pause() {
        // Delegates to the QueueControl given to create(), which is why create() rejects a null
        // control.
        return control.pause(this);
    }

    /**
     * Resumes the task queue delegated for this TaskQueue instance.
     *
     * @return true if queue resumed, false otherwise.
     */
    public boolean resume() {
        return control.resume(this);
    }

    // Native methods.

    private native static long nCreate(long priority, String name);

    private native static String nGetName(long nativeHandle);

    private native static long nGetPriority(long nativeHandle);

    private native static long nGetID(long nativeHandle);

}
