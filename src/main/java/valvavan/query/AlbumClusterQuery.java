/*
 * Wraps a native album-cluster query whose results are AlbumClusterQueryResult objects; its native
 * handle comes from an artist cluster result. On the first load or subscribe, the base class calls
 * createHandler and then createSubscription once, so the native subscription joins this query, the
 * session and the new handler. compareResults passes result ordering to native code. The Builder
 * keeps the artist result and asks it for a native handle only when build runs.
 */
package valvavan.query;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.AlbumClusterQuerySubscription;
import com.valvavan.fw.query.AlbumClusterQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;

public final class AlbumClusterQuery extends AbstractQuery<AlbumClusterQueryResult> {

	AlbumClusterQuery(long pointer, ValvavanSession session) {
		super(pointer, session);
	}

	/**
	 * Package-private and reached through ArtistClusterQueryResult.createBuilder and
	 * albumQueryBuilder; a null result fails here, before any builder exists.
	 */
	static Builder builderFor(ArtistClusterQueryResult result) {
		Preconditions.checkNotNull(result, "result");
		return new Builder(result);
	}

	@Override
	protected AbstractSubscriptionHandler<AlbumClusterQueryResult> createHandler() {
		return new AlbumClusterQuerySubscriptionHandler();
	}

	@Override
	protected AbstractSubscription<AlbumClusterQueryResult> createSubscription(
			AbstractSubscriptionHandler<AlbumClusterQueryResult> handler) {
		// The handler passed in is the one getOrCreateHandler made just before, so its native
		// handle already exists when the subscription is created.
		long handle = nCreateSubscription(this.getPeerHandle(),
				this.getSessionHandle(), handler.getNativeHandle());
		return new AlbumClusterQuerySubscription(handle);
	}

	@Override
	public int compareResults(AlbumClusterQueryResult a, AlbumClusterQueryResult b) {
		// Backs getComparator in the base class, so sorting results with that comparator follows
		// the native query order.
		return nCompareResults(this.getPeerHandle(), a.getNativeHandle(),
				b.getNativeHandle());
	}

	private native static long nCreateSubscription(long queryHandle,
			long sessionHandle, long handlerHandle);

	private native static int nCompareResults(long queryHandle, long aHandle,
			long bHandle);

	static class Builder extends AbstractQueryBuilder<AlbumClusterQuery, AlbumClusterQueryResult> {

		private final ArtistClusterQueryResult artistResult;

		private Builder(ArtistClusterQueryResult artistResult) {
			this.artistResult = artistResult;
		}

		@Override
		public AlbumClusterQuery build(ValvavanSession session) {
			Preconditions.checkNotNull(session, "session");
			// Each build call reads the album query handle from the artist result at that moment
			// and wraps it in a new AlbumClusterQuery for the given session.
			return new AlbumClusterQuery(artistResult.getAlbumQueryHandle(),
					session);
		}
	}
}
