/*
 * Cluster queries typed to ClusterQueryResult, each static factory wrapping the handle from its
 * own native constructor. Because the constructor is private, those factories and
 * createQueryFromNativeReference are the only ways to get an instance.
 */
package valvavan.hapi.queries;

public final class QueryForClusters extends Query<ClusterQueryResult>
{
    private QueryForClusters(final long nativePeerReference)
    {
        super(nativePeerReference);
    }

    @Override protected Class<ClusterQueryResult> getResultsClass()
    {
        return ClusterQueryResult.class;
    }

    @Override protected Query<ClusterQueryResult> createQueryFromNativeReference(
        final long handle)
    {
        // Derived queries keep the same class, so refinements still produce ClusterQueryResult
        // items.
        return new QueryForClusters(handle);
    }

    static QueryForClusters createForPhotosVideos()
    {
        return new QueryForClusters(
            createQueryForPhotosVideos());
    }

    static QueryForClusters createForMusic()
    {
        return new QueryForClusters(
            createQueryForMusic());
    }

    static  QueryForClusters createForDocuments()
    {
        return new QueryForClusters(
            createQueryForDocuments());
    }

    private static native long createQueryForPhotosVideos();

    private static native long createQueryForMusic();

    private static native long createQueryForDocuments();
}
