package valvavan.hapi.queries;

import com.valvavan.core.UpDictionary;
import com.valvavan.hapi.queries.QueryFactory;
import com.valvavan.util.logTag;

import valvavan.core.ReadOnlyDictionary;

/**
 * ClusterResult class instance contains the meta data information of an valvavan document collection
 * like album, year or month. It also has a sub query for the documents of the cluster.
 */
public final class ClusterQueryResult extends QueryResult<Object>
{
    public static final String KEY_ALBUM = "album";
    public static final String KEY_YEAR = "year";
    public static final String KEY_MONTH = "month";
    public static final String KEY_ALBUM_ARTIST = "album_artist";
    public static final String KEY_SORT_ALBUM_ARTIST = "sort_album_artist";

    private Query<?> subQuery;

    ClusterQueryResult(final long handle)
    {
        super(handle);
    }

    public ReadOnlyDictionary<String, Object> getClusterInfoMap()
    {
        final UpDictionary<Object> dictionary =
                UpDictionary.wrapOrNull(getClusterInfoMap(getNativePeerReference()), Object.class);
        // When wrapOrNull gives null, the shared UpDictionary.nullDictionary is returned, so
        // callers never get null.
        return (dictionary == null) ? UpDictionary.nullDictionary : dictionary;
    }

    /**
     * Returns the inner query of the cluster, created on first use.
     */
    @SuppressWarnings({"SynchronizeOnNonFinalField", "ConstantConditions"})
    public synchronized Query<?> getSubQuery()
    {
        // Synchronized so that concurrent first calls build only one sub query; later calls return
        // that same instance.
        if (subQuery == null) {
            subQuery = QueryFactory.createQuery(getSubQuery(getNativePeerReference()));
        }
        return subQuery;
    }

    static {
       // Runs once at class load and pairs this class with its factory.
       logTag.getInstance().register(ClusterQueryResult.class, new ClusterQueryResultFactory());
    }

    private static native long getClusterInfoMap(final long handle);

    private static native long getSubQuery(final long handle);
}
