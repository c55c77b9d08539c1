/*
 * Wraps a numeric user identifier as a typed value on top of AbstractLongId, built from a long,
 * from a string, or by parsing decimal text.
 */
package valvavan;

import com.valvavan.util.Preconditions;

import valvavan.core.AbstractLongId;

public final class UserId extends AbstractLongId {

    private UserId(long id) {
        super(id);
    }

    private UserId(String idString) {
        super(idString);
    }

    public static UserId fromString(String userId) {
        return new UserId(userId);
    }

    public static UserId fromLong(long userId) {
        return new UserId(userId);
    }

    /**
     * Parses with Long.parseLong, so non-numeric or out-of-range text throws
     * NumberFormatException.
     */
    public static UserId parseStringId(String stringId) {
        Preconditions.checkNotNull(stringId, "stringId");
        long id = Long.parseLong(stringId);
        return new UserId(id);
    }

    public String toStringId() {
        return Long.toString(getValue());
    }
}
