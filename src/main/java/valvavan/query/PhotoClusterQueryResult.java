package valvavan.query;

/**
 * A result published by a {@link PhotoClusterQuery}.
 */
public final class PhotoClusterQueryResult extends DateClusterQueryResult {

    /**
     * Instantiates a new result.
     *
     * @param ptr The native reference to the C++ result
     */
    public PhotoClusterQueryResult(final long ptr) {
        // All behaviour is inherited from DateClusterQueryResult.
        super(ptr);
    }
}
