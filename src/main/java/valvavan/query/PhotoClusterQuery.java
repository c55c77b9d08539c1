package valvavan.query;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.PhotoClusterQuerySubscription;
import com.valvavan.fw.query.PhotoClusterQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;
import valvavan.views.ViewId;

/**
 * A query for the photo clusters of a view.
 */
public final class PhotoClusterQuery extends AbstractQuery<PhotoClusterQueryResult> {
    /**
     * The builder used to build {@link PhotoClusterQuery} instances.
     */
    public static class Builder extends AbstractQueryBuilder {
        private final ViewId viewId;

        /**
         * Only the view id is stored. The native query is created in build.
         */
        private Builder(final ViewId viewId) {
            this.viewId = viewId;
        }

        /**
         * Creates a query from this builder.
         *
         * @return A new {@link PhotoClusterQuery} instance
         */
        @Override
        public PhotoClusterQuery build(final ValvavanSession valvavan) {
            Preconditions.checkNotNull(valvavan, "session");
            // Each build call creates a new native query for the view.
            final long ptr = PhotoClusterQuery.nCreateForView(viewId.getBytes(true));
            return new PhotoClusterQuery(ptr, valvavan);
        }
    }

    /**
     * Gets a new builder for the given view.
     *
     * @param viewId The view id.
     * @return A new builder for the given view.
     */
    public static Builder builder(final ViewId viewId) {
        // Checked here so build never sees a null view id.
        Preconditions.checkNotNull(viewId, "viewId");
        return new Builder(viewId);
    }

    /**
     * Creates a new instance of the query.
     *
     * @param ptr            The pointer to the native C++ instance
     * @param valvavan The ValvavanSession that runs the query
     */
    private PhotoClusterQuery(final long ptr, final ValvavanSession valvavan) {
        super(ptr, valvavan);
    }

    @Override
    protected AbstractSubscriptionHandler<PhotoClusterQueryResult> createHandler() {
        return new PhotoClusterQuerySubscriptionHandler();
    }

    @Override
    protected AbstractSubscription<PhotoClusterQueryResult> createSubscription(AbstractSubscriptionHandler<PhotoClusterQueryResult> handler) {
        // The native subscription joins the query, the session and the handler handles.
        final long subPtr = nCreateSubscription(getPeerHandle(), getSessionHandle(), handler.getNativeHandle());
        return new PhotoClusterQuerySubscription(subPtr);
    }

    @Override public int compareResults(PhotoClusterQueryResult a, PhotoClusterQueryResult b) {
        // The order is computed natively against this query's handle.
        return nCompareResults(getPeerHandle(), a.getNativeHandle(), b.getNativeHandle());
    }

    private static native long nCreateForView(byte[] bytes);

    private static native long nCreateSubscription(long handle, long valvavan, long subscriptionHandler);

    private static native int nCompareResults(long handle, long aPtr, long bPtr);
}
