package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.core.AbstractLongId;

/**
 * The ID for a running task.
 */
public final class TaskId extends AbstractLongId {

    private TaskId(long value) {
        super(value);
    }

    private TaskId(String stringId) {
        super(stringId);
    }

    /**
     * Wraps a string representation of a TaskId.
     */
    public static TaskId fromString(String stringId) {
        return new TaskId(stringId);
    }

    /**
     * Wraps the long value of a TaskId.
     */
    public static TaskId fromLong(long value) {
        return new TaskId(value);
    }

    /**
     * Parses the string ID and returns the corresponding {@link TaskId}.
     */
    public static TaskId parse(String stringId) {
        // Null is rejected first. Long.parseLong then throws NumberFormatException on non-numeric
        // or out-of-range text. asString() is the inverse: 42 becomes "42", which parses back to
        // 42.
        Preconditions.checkNotNull(stringId, "stringId");
        long value = Long.parseLong(stringId);
        return new TaskId(value);
    }

    public String asString() {
        return Long.toString(getValue());
    }

}
