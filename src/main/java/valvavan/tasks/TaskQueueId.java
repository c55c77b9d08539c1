package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.core.AbstractLongId;

/**
 * The ID for a task queue.
 */
public final class TaskQueueId extends AbstractLongId {

    private TaskQueueId(long value) {
        super(value);
    }

    private TaskQueueId(String stringId) {
        super(stringId);
    }

    /**
     * Wraps a string representation of a TaskQueueId.
     */
    public static TaskQueueId fromString(String stringId) {
        return new TaskQueueId(stringId);
    }

    /**
     * Wraps the long value of a TaskQueueId.
     */
    public static TaskQueueId fromLong(long value) {
        return new TaskQueueId(value);
    }

    /**
     * Parses the string ID and returns the corresponding {@link TaskQueueId}.
     */
    public static TaskQueueId parse(String stringId) {
        // Null is rejected first. Long.parseLong then throws NumberFormatException on text that is
        // not a base-10 long. For example "12" gives 12, and asString() turns that back into "12".
        Preconditions.checkNotNull(stringId, "stringId");
        long value = Long.parseLong(stringId);
        return new TaskQueueId(value);
    }

    public String asString() {
        return Long.toString(getValue());
    }

}
