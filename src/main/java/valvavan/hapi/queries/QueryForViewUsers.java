/*
 * Wraps a native query for the users of one view and returns its results as UserQueryResult
 * objects. A factory method checks the view id, creates the native query from the id's string form
 * and wraps the returned reference. A static block registers two-way conversions between native
 * references and instances of this class.
 */
package valvavan.hapi.queries;

import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;

/**
 * A {@link Query} for the users of a view.
 */
public final class QueryForViewUsers extends Query<UserQueryResult> {

    public QueryForViewUsers(long nativePeerReference) {
        super(nativePeerReference);
    }

    @Override
    protected Query<UserQueryResult> createQueryFromNativeReference(long nativePeerReference) {
        // Lets the base class wrap the queries it derives in this same subclass, so their results
        // stay UserQueryResult.
        return new QueryForViewUsers(nativePeerReference);
    }

    /**
     * Creates an unfiltered {@link QueryForViewUsers} query for the specified <code>viewId</code>
     *
     * @param client The {@link Valvavan} client
     * @param viewId The {@link valvavan.hapi.UpViewId}
     *
     * @return unfiltered query
     */
    static QueryForViewUsers forViewUsers(Valvavan client, UpViewId viewId) {
        // Null is rejected before any native call, and the client argument is never used.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        long reference = createForViewUsers(viewId.getAsString());
        return new QueryForViewUsers(reference);
    }


    @Override
    protected Class<UserQueryResult> getResultsClass() {
        // Tells the base class which type each native result becomes.
        return UserQueryResult.class;
    }

    private static native long createForViewUsers(String viewId);

    static {
        // Runs once, when the class loads.
        logTag.getInstance().registerNativeObjectClass(
                QueryForViewUsers.class,
                new startX<QueryForViewUsers>() {
                    @Override
                    public QueryForViewUsers createObjectFromReference(long l) {
                        return new QueryForViewUsers(l);
                    }

                    @Override
                    public long getReferenceFromObject(QueryForViewUsers queryForUserViews) {
                        return queryForUserViews.getNativePeerReference();
                    }
                });
    }

}
