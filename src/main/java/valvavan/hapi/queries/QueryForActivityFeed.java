/*
 * Activity-feed query whose results are ActivityFeedQueryResult items. forActivityFeed creates the
 * native query with the local time-zone offset, and derived queries are wrapped through the
 * private constructor.
 */
package valvavan.hapi.queries;

import java.util.Date;
import java.util.TimeZone;

import valvavan.hapi.Valvavan;

public final class QueryForActivityFeed extends Query<ActivityFeedQueryResult>
{
    private QueryForActivityFeed(final long nativePeerReference)
    {
        super(nativePeerReference);
    }

    @Override protected Class<ActivityFeedQueryResult> getResultsClass()
    {
        return ActivityFeedQueryResult.class;
    }

    @Override protected Query<ActivityFeedQueryResult> createQueryFromNativeReference(
        final long queryHandle)
    {
        return new QueryForActivityFeed(queryHandle);
    }

    static QueryForActivityFeed forActivityFeed(final Valvavan valvavan, final long appClusterId)
    {
        // This is the offset at the current instant in seconds, so daylight saving is included.
        // For example, UTC+05:30 gives 19800000 ms, i.e. 19800.0.
        final double offsetInSeconds = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000.00;
        // The native query is bound to the client's handle; it takes no cluster id.
        return new QueryForActivityFeed(
            createForActivityFeed(offsetInSeconds, valvavan.getNativeReference()));
    }

    private static native long createForActivityFeed(
        final double offsetInSeconds, final long valvavanHandle);
}
