/*
 * Builds a native activity-feed query spec from the JVM's default time zone and plugs it into the
 * AbstractQuery subscription machinery. create sends the raw offset in seconds to native code. The
 * overrides supply a subscription handler, a subscription built from the query, session and
 * handler handles, and result ordering through a native comparator. Builder is the public entry
 * point and produces a query for a given session.
 */
package valvavan.activityfeed;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.ActivityQuerySubscription;
import com.valvavan.fw.query.ActivityQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import java.util.TimeZone;

import valvavan.ValvavanSession;
import valvavan.query.AbstractQuery;

/**
 * Query that returns activity feed results, created with the local time zone offset.
 */

public final class ActivityQuery extends AbstractQuery<ActivityQueryResult> {
    private ActivityQuery(long peer, ValvavanSession session) {
        super(peer, session);
    }

    static ActivityQuery create(ValvavanSession session) {
        Preconditions.checkNotNull(session, "session");

        // raw time zone offset in seconds
        long querySpec = nCreate(TimeZone.getDefault().getRawOffset() / 1000);
        return new ActivityQuery(querySpec, session);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Ordering comes from native code comparing the two result handles within this query; neither
     * result may be null.
     */
    @Override
    public int compareResults(ActivityQueryResult o1, ActivityQueryResult o2) {
        long left = o1.getNativeHandle();
        long right = o2.getNativeHandle();
        return nCompareResults(getPeerHandle(), left, right);
    }

    @Override
    protected AbstractSubscriptionHandler<ActivityQueryResult> createHandler() {
        return new ActivityQuerySubscriptionHandler();
    }

    @Override
    protected AbstractSubscription<ActivityQueryResult> createSubscription(AbstractSubscriptionHandler<ActivityQueryResult> handler) {
        long subscription = nCreateSubscription(getPeerHandle(), getSessionHandle(), handler.getNativeHandle());
        return new ActivityQuerySubscription(subscription);
    }

    public static class Builder extends AbstractQueryBuilder {
        @Override
        public ActivityQuery build(ValvavanSession session) {
            return ActivityQuery.create(session);
        }
    }

    private static native long nCreateSubscription(long queryHandle, long sessionHandle, long handlerHandle);
    private static native long nCreate(long localGMTOffset);
    private static native int nCompareResults(
            long queryHandle, long leftResultHandle, long rightResultHandle);
}
