/*
 * Represents one artist cluster, with artist names and an unknown flag read from native code, and
 * is the way into two levels below it: album clusters for this artist, and documents through the
 * native track query. Each level is reached either directly, by passing a session and getting a
 * ready query, or through a builder that takes the session later at build time. createQuery and
 * createBuilder both choose the album level, so generic cluster code moves from artists to albums.
 */
package valvavan.query;

import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;

public final class ArtistClusterQueryResult extends AbstractClusterQueryResult {

    public ArtistClusterQueryResult(long pointer) {
        super(pointer);
    }

    public String getArtistDisplayName() {
        return nGetArtistDisplayName(this.getNativeHandle());
    }

    public String getArtistCanonicalName() {
        return nGetArtistCanonicalName(this.getNativeHandle());
    }

    public boolean isUnknown() {
        return nIsUnknown(this.getNativeHandle());
    }

    @Override
    public AlbumClusterQuery createQuery(ValvavanSession session) {
        return this.albumQuery(session);
    }

    @Override
    public AbstractQuery.AbstractQueryBuilder<AlbumClusterQuery, AlbumClusterQueryResult> createBuilder() {
        return AlbumClusterQuery.builderFor(this);
    }

    /**
     * Throws if session is null; a native album query handle is read again on each call.
     */
    public AlbumClusterQuery albumQuery(ValvavanSession session) {
        Preconditions.checkNotNull(session, "session");
        long queryHandle = nGetAlbumQuery(this.getNativeHandle());

        return new AlbumClusterQuery(queryHandle, session);
    }

    // Package private, only AlbumClusterQuery::Builder should access this.
    long getAlbumQueryHandle() {
        // Makes the same native call as albumQuery, but AlbumClusterQuery.Builder makes it at
        // build time, so the builder needs only this result and not a handle read earlier.
        return nGetAlbumQuery(this.getNativeHandle());
    }

    /**
     * Returns the same kind of builder as createBuilder, under a name that matches albumQuery.
     */
    public AbstractQuery.AbstractQueryBuilder<AlbumClusterQuery, AlbumClusterQueryResult> albumQueryBuilder() {
        return AlbumClusterQuery.builderFor(this);
    }

    public DocumentQuery documentQuery(ValvavanSession session) {
        Preconditions.checkNotNull(session, "session");
        long queryHandle = nGetTrackQuery(this.getNativeHandle());

        return new DocumentQuery(queryHandle, session);
    }

    /**
     * Document-level builder; unlike DateClusterQueryResult.createBuilder, it sets no tag.
     */
    public AbstractQuery.AbstractQueryBuilder<DocumentQuery, DocumentQueryResult> documentQueryBuilder() {
        return DocumentQuery.Builder.fromNativeQuery(nGetTrackQuery(getNativeHandle()));
    }

    private native static boolean nIsUnknown(long handle);

    private native static String nGetArtistDisplayName(long handle);

    private native static String nGetArtistCanonicalName(long handle);

    private native static long nGetAlbumQuery(long handle);

    private native static long nGetTrackQuery(long handle);

    @Override
    protected native byte[] getViewIdCore(long handle);
}
