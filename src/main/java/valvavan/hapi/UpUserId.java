/*
 * Immutable wrapper around a numeric user ID. It can be built from a long, from decimal text
 * parsed in Java, or from a string converted by native code, and equality and hashing follow the
 * long value.
 */
package valvavan.hapi;

public final class UpUserId {
    private final long userId;

    private UpUserId(long userId) {
        this.userId = userId;
    }

    public static UpUserId unhapiCreateFromString(String stringID) {
        if (stringID == null) {
            throw new IllegalArgumentException("stringId cannot be null");
        }
        // Long.parseLong accepts only decimal text, so "42" gives 42 and non-numeric input throws
        // NumberFormatException. This makes it the inverse of getAsString.
        long userID = Long.parseLong(stringID);
        return new UpUserId(userID);
    }

    public static UpUserId createFromString(String stringID) {
        if (stringID == null) {
            throw new IllegalArgumentException("stringId cannot be null");
        }
        long userID = createFromStringNative(stringID);
        return new UpUserId(userID);
    }

    public static UpUserId createFromLong(long userID) {
        return new UpUserId(userID);
    }

    public long getAsLong() {
        return userId;
    }

    public String getAsString() {
        return Long.toString(userId);
    }

    /**
     * Uses hex, unlike getAsString: an ID of 255 prints as User[ff], while getAsString returns
     * "255".
     */
    public String toString() {
        return "User[" +  Long.toHexString(userId) + "]";
    }

    private static native long createFromStringNative(String stringID);

    @Override
    public boolean equals(Object o) {
        boolean opEquals = true;
        if (this != o) {
            if (!(o instanceof UpUserId)) {
                opEquals = false;
            } else {
                UpUserId other = (UpUserId) o;
                if (!(this.userId == other.userId)) {
                    opEquals = false;
                }
            }
        }
        return opEquals;
    }

    @Override
    public int hashCode() {
        long hashCode = userId;
        // Folds the high and low 32 bits together; for 0x100000001 both halves are 1, so the hash
        // is 0.
        return (int)(hashCode ^ (hashCode >>> 32));
    }
}
