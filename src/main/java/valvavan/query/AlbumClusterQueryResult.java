/*
 * Represents one album cluster, with artist and album names read from native code on every call,
 * and leads to a DocumentQuery over the cluster's contents. createQuery and createBuilder both
 * start from the same native track query handle. The first wraps it at once in a DocumentQuery for
 * a session; the second puts it in a builder that can build one later.
 */
package valvavan.query;

import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;

public final class AlbumClusterQueryResult extends AbstractClusterQueryResult {

	public AlbumClusterQueryResult(long pointer) {
		super(pointer);
	}

	public String getArtistDisplayName() {
		return nGetArtistDisplayName(this.getNativeHandle());
	}

	public String getAlbumCanonicalName() {
		return nGetAlbumCanonicalName(this.getNativeHandle());
	}

	public String getAlbumDisplayName() {
		return nGetAlbumDisplayName(this.getNativeHandle());
	}

	public String getArtistCanonicalName() {
		return nGetArtistCanonicalName(this.getNativeHandle());
	}

	/**
	 * Throws if session is null; the native track query handle is read again on every call.
	 */
	public DocumentQuery documentQuery(ValvavanSession session) {
		Preconditions.checkNotNull(session, "session");
		long queryHandle = nGetTrackQuery(this.getNativeHandle());

		return new DocumentQuery(queryHandle, session);
	}

	private native static String nGetArtistDisplayName(long handle);

	private native static String nGetAlbumCanonicalName(long handle);

	private native static String nGetAlbumDisplayName(long handle);

	private native static String nGetArtistCanonicalName(long handle);

	private native static long nGetTrackQuery(long handle);

	@Override
	public DocumentQuery createQuery(ValvavanSession session) {
		return this.documentQuery(session);
	}

	@Override
	public AbstractQuery.AbstractQueryBuilder<DocumentQuery, DocumentQueryResult> createBuilder() {
		// No session is needed here; the session is supplied when build is called on the returned
		// builder.
		return DocumentQuery.Builder.fromNativeQuery(nGetTrackQuery(getNativeHandle()));
	}

	/**
	 * Called by AbstractQueryResult.getViewId, which turns a non-null byte array into a ViewId and
	 * otherwise returns null.
	 */
	@Override
	protected native byte[] getViewIdCore(long handle);
}
