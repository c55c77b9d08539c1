/*
 * Queries views through native code. create allocates a native query with nCreate and binds it to
 * the session, and the builder's build simply calls create. The createHandler and
 * createSubscription overrides give AbstractQuery its subscription pieces: a
 * ViewQuerySubscriptionHandler, and a subscription built from the native handle that
 * nCreateSubscription returns.
 */
package valvavan.views;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.ViewQuerySubscription;
import com.valvavan.fw.query.ViewQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;
import valvavan.query.AbstractQuery;

public final class ViewQuery extends AbstractQuery<ViewQueryResult> {

    private native static long nCreate();
    
    private native static long nCreateSubscription(long nativePeerHandle,
        long nativeSessionHandle, long nativeSubscriptionHandle);

    private native static int nCompareResults(long firstResult, long secondResult);

    private ViewQuery(long nativeHandle, ValvavanSession session) {
        super(nativeHandle, session);
    }
    
    public static ViewQuery create(ValvavanSession session) {
        // The null check runs before nCreate, so a rejected call allocates no native query.
        Preconditions.checkNotNull(session, "session");
        return new ViewQuery(nCreate(), session);
    }

    /**
     * Returns a builder for a {@link ViewQuery} object
     */
    public static
      AbstractQueryBuilder<ViewQuery, ViewQueryResult> newBuilder() {

        return new Builder();
    }

    @Override
    public int compareResults(ViewQueryResult s1, ViewQueryResult s2) {
        // Ordering is decided in native code from the two results' handles, and both results must
        // be non-null because getNativeHandle is called on each.
        return nCompareResults(s1.getNativeHandle(), s2.getNativeHandle());
    }

    @Override
    protected AbstractSubscriptionHandler<ViewQueryResult> createHandler() {
        return new ViewQuerySubscriptionHandler();
    }

    @Override
    protected AbstractSubscription<ViewQueryResult> createSubscription(
      AbstractSubscriptionHandler<ViewQueryResult> handler) {

        // The handler passed in should be the one from createHandler, since its native handle is
        // handed to nCreateSubscription along with this query's peer and session handles.
        long subscriptionNativeHandle =
            nCreateSubscription(getPeerHandle(), getSessionHandle(), handler.getNativeHandle());
        return new ViewQuerySubscription(subscriptionNativeHandle);
    }

    /**
     * Builder for {@link ViewQuery}
     *
     */
    private static final class Builder extends AbstractQueryBuilder<ViewQuery, ViewQueryResult> {

        private Builder() {
        }

        @Override
        public ViewQuery build(ValvavanSession session) {
            return buildViewQuery(session);
        }

        /**
         * Builder is private, so this method is reachable only through the builder returned by
         * newBuilder, and it behaves exactly like build.
         */
        public ViewQuery buildViewQuery(final ValvavanSession session) {
            return ViewQuery.create(session);
        }

    }
}
