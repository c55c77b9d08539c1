package valvavan.hapi.queries;

/**
 * Indicates various types of {@link valvavan.hapi.UpView} that users can access.
 */
public enum UpViewType {
    /**
     * Native code returns an index into values(), so keep this order.
     */
    HOME,
    ARCHIVE,
    OTHER
}
