package valvavan.views;

import valvavan.core.AbstractLargeId;

/**
 * Represents an ID associated with a view.
 */
public final class ViewId
  extends AbstractLargeId {
    
    // may be used to construct an ID from an existing value
    private ViewId(byte[] value, boolean copy) {
        // The copy flag goes unchanged to AbstractLargeId; constructors are private, so IDs come
        // only from fromString or fromBytes.
        super(value, copy);
    }

    // may be used to construct an ID from an existing value
    private ViewId(String str) {
        super(str);
    }

    /**
     * Returns a {@link ViewId} for the passed in {@link String}.
     *
     * @return {@link ViewId}
     */
    public static ViewId fromString(String str) {
        return new ViewId(str);
    }

    /**
     * Returns a {@link ViewId} for the passed in byte[].
     *
     * @return {@link ViewId}
     */
    public static ViewId fromBytes(byte[] bytes, boolean copy) {
        // The caller decides copy; it is passed through as given.
        return new ViewId(bytes, copy);
    }
}
