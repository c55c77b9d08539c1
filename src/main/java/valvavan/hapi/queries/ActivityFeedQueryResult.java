/*
 * Exposes one activity-feed cluster produced by the native query. Each getter passes the base
 * class's native handle to a static native accessor and, where that returns a handle, turns it
 * into a dictionary or document list through QueryRegistry. Nothing is cached, so every call reads
 * the native side again.
 */
package valvavan.hapi.queries;

import com.valvavan.core.UpArray;
import com.valvavan.core.UpDictionary;
import com.valvavan.util.logTag;
import com.valvavan.util.QueryRegistry;

import java.util.Date;
import java.util.List;

import valvavan.core.ReadOnlyDictionary;
import valvavan.hapi.UpDocument;

public final class ActivityFeedQueryResult extends QueryResult<Object>
{
    ActivityFeedQueryResult(final long handle)
    {
        super(handle);
    }

    public ReadOnlyDictionary<String, Object> getClusterInfo()
    {
        final long clusterInfoDictionary = getClusterInfoDictionary(getNativePeerReference());
        return QueryRegistry.getInstance().toObject(clusterInfoDictionary, UpDictionary.class);
    }

    public Date getTimestamp()
    {
        final long time = getTimestamp(getNativePeerReference());
        // A native time of 0 falls back to the current time, so a missing timestamp reads as now
        // rather than as the 1970 epoch.
        return (time != 0) ? QueryRegistry.getInstance().toDate(time) : new Date();
    }

    public String getClusterId()
    {
        return getClusterId(getNativePeerReference());
    }

    /**
     *
     * @return An array of the valvavan documents in the cluster
     */
    public List<UpDocument> getDocuments()
    {
        final long clusterDocsArray = getClusterDocsArray(getNativePeerReference());
        return QueryRegistry.getInstance().toObject(clusterDocsArray, UpArray.class);
    }

    static {
       // Runs once at class initialization and pairs this class with the factory that builds it
       // from a handle.
       logTag.getInstance().register(ActivityFeedQueryResult.class, new ActivityFeedQueryResultFactory());
    }

    private static native long getClusterDocsArray(final long handle);

    private static native String getClusterId(final long handle);

    private static native long getTimestamp(final long handle);

    private static native long getClusterInfoDictionary(final long handle);
}
