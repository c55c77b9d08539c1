package valvavan.hapi.queries;

import com.valvavan.core.UpArray;
import com.valvavan.util.QueryRegistry;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import valvavan.hapi.UpUserId;
import valvavan.hapi.UpView;
import valvavan.hapi.UpViewId;

/**
 * Represents a single view result from an {@link valvavan.hapi.queries.QueryForUserViews}.
 *
 * @see QueryResult
 */
public final class ViewQueryResult extends QueryResult<UpView> {

    ViewQueryResult(long nativePeerReference) {
        super(nativePeerReference);
    }

    /**
     * Returns the {@link UpViewId} associated with the results returned from this query.
     * @return {@link UpViewId} associated with this result.
     */
    public UpViewId getViewId() {
        // The registry turns the native reference into an UpViewId.
        return QueryRegistry.getInstance().getObjectFromReference(getViewId(getNativePeerReference()), UpViewId.class);
    }

    /**
     * Returns the name of the the view with which the result is associated.
     * @return the View name
     */
    public String getViewName() {
        return getViewName(getNativePeerReference());
    }

    /**
     * Returns the type of the views that came in the response.
     * @return the {@link UpViewType} of this view
     * @throws IllegalArgumentException if the native type index doesn't map to an UpViewType
     */
    public UpViewType getViewType() {
        int viewTypeIndex = getViewType(getNativePeerReference());
        // With three types, valid indexes are 0 to 2. An index of 3 or -1 throws.
        if (viewTypeIndex >= UpViewType.values().length || viewTypeIndex < 0) {
            throw new IllegalArgumentException(
                    "viewTypeIndex doesn't map to an existing UpViewType. viewTypeIndex="
                    + viewTypeIndex);
        }
        return UpViewType.values()[viewTypeIndex];
    }

    /**
     * Whether or the result is for a View that is publicly visible or not.
     * @return true if the view is public
     */
    public boolean isPublic() {
        return isViewPublic(getNativePeerReference());
    }

    /**
     * Returns the {@link UpUserId} for each of the users with access to the view resulting from
     * the query.
     * @return the user ids, or an empty list if none were returned
     */
    public List<UpUserId> getUsers() {
        long massCollection = getUsers(getNativePeerReference());
        List<UpUserId> userIds;
        // A zero reference means no user list. Then an immutable empty list is returned; otherwise
        // it is a new mutable list.
        if (massCollection != 0) {
            UpArray<Long> array = new UpArray<Long>(new UpRuntimeObjectNativePeer(massCollection));
            userIds = new ArrayList<>(array.size());
            for(Long ref : array) {
                // Each element is a raw numeric user id.
                userIds.add(UpUserId.createFromLong(ref));
            }
        } else {
            userIds = Collections.emptyList();
        }
        return userIds;
    }

    /**
     * Returns a date that the view associated with this entry was last modified.
     * @return {@link java.util.Date} of last modification or new date (no throw) on error
     */
    public Date getDateModified() {
        long nativeDate = getDateModified(getNativePeerReference());
        // Zero means no native date. The current time is returned instead, so a missing date
        // cannot be told apart from now.
        if (nativeDate != 0) {
            return QueryRegistry.getInstance().getDateFromReference(nativeDate);
        } else {
            return new Date();
        }
    }

    private static native long getViewId(long nativeReference);

    private static native String getViewName(long nativeReference);

    private static native int getViewType(long nativeReference);

    private static native boolean isViewPublic(long nativeReference);

    private static native long getUsers(long reference);

    private native long getDateModified(long reference);


    // Registers the factory that maps native references to this class
    static {
        logTag.getInstance().registerNativeObjectClass(
                ViewQueryResult.class,
                new startX<ViewQueryResult>() {
                    @Override
                    public ViewQueryResult createObjectFromReference(long l) {
                        return new ViewQueryResult(l);
                    }

                    @Override
                    public long getReferenceFromObject(ViewQueryResult queryResult) {
                        return queryResult.getNativePeerReference();
                    }
                });
    }

}
