package valvavan.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import valvavan.UserId;
import valvavan.query.AbstractQueryResult;

public final class ViewQueryResult extends AbstractQueryResult {

    public ViewQueryResult(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * Returns the raw ID of this view.
     *
     * @return bytes of the {@link ViewId} corresponding to this {@link ViewQueryResult}
     */
    @Override
    protected byte[] getViewIdCore(long nativeHandle) {
        // Uses the handle passed in rather than getNativeHandle.
        return nGetViewId(nativeHandle);
    }

    /**
     * Returns the name of this view.
     *
     * @return name of this view
     */
    public String getName() {
        return nGetName(getNativeHandle());
    }

    /**
     * Returns the type of this view.
     *
     * @return type of this view.
     */
    public ViewType getType() {
        // The native type arrives as a long and is narrowed to int; fromOrdinal throws
        // UpRuntimeException outside 0 to 3, e.g. 0 gives UNKNOWN and 3 gives OTHER.
        return ViewType.fromOrdinal((int) nGetType(getNativeHandle()));
    }

    /**
     * Tests if this view is public.
     *
     * @return true if this view is public, false otherwise
     */
    public boolean isPublic() {
        return nIsPublic(getNativeHandle());
    }

    /**
     * Tests if this view is a link.
     *
     * @return true if this view is a link, false otherwise
     */
    public boolean isLink() {
        return nIsLink(getNativeHandle());
    }

    /**
     * Gets the user IDs of this view.
     *
     * @return list of user IDs of this view.
     */
    public List<UserId> getUserIds() {
        long[] ret = nGetUserIds(getNativeHandle());
        // Native null becomes an immutable empty list; a non-null array becomes a new mutable
        // list, so adding to the result only works in that case.
        if (ret != null) {
            List<UserId> result = new ArrayList<UserId>(ret.length);
            // One UserId per entry, in native order, duplicates kept.
            for (long id : ret) {
                result.add(UserId.fromLong(id));
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @return timestamp in milliseconds(i.e. since the epoch)
     */
    public long getTimestamp() {
        return nGetTimestamp(getNativeHandle());
    }

    /**
     * Returns a {@link Date} object using the time since the epoch.
     *
     * @return Date object
     */
    public Date getDate() {
        // A new Date on every call from the millisecond timestamp, e.g. 1000 is one second after
        // the epoch.
        return new Date(getTimestamp());
    }

    private native static byte[] nGetViewId(long peerHandle);
    private native static long nGetType(long handle);
    private native static String nGetName(long handle);
    private native static boolean nIsPublic(long handle);
    private native static boolean nIsLink(long handle);
    private native static long[] nGetUserIds(long handle);
    private native static long nGetTimestamp(long nativeHandle);
}
