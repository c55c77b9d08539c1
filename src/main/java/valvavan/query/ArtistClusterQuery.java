/*
 * Queries the artist clusters of one view and returns ArtistClusterQueryResult objects. Callers
 * can't construct it directly: builderFor stores a ViewId in a Builder, and build creates the
 * native query from the view id bytes and binds it to a session. As with the other queries, the
 * base class creates the handler and subscription on the first load or subscribe, and result order
 * comes from the native comparison.
 */
package valvavan.query;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.ArtistClusterQuerySubscription;
import com.valvavan.fw.query.ArtistClusterQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;
import valvavan.views.ViewId;

public final class ArtistClusterQuery extends AbstractQuery<ArtistClusterQueryResult> {

	/**
	 * Private, so Builder.build is the only way to get an instance.
	 */
	private ArtistClusterQuery(long pointer, ValvavanSession session) {
		super(pointer, session);
	}

	/**
	 * Only checks and stores the view id; no native query exists until build is called.
	 */
	public static Builder builderFor(ViewId viewId) {
		Preconditions.checkNotNull(viewId, "viewId");
		return new Builder(viewId);
	}

	@Override
	protected AbstractSubscriptionHandler<ArtistClusterQueryResult> createHandler() {
		return new ArtistClusterQuerySubscriptionHandler();
	}

	@Override
	protected AbstractSubscription<ArtistClusterQueryResult> createSubscription(
			AbstractSubscriptionHandler<ArtistClusterQueryResult> handler) {
		// Links the native subscription to this query, the session and the handler that
		// getOrCreateHandler has just created.
		long handle = nCreateSubscription(this.getPeerHandle(),
				this.getSessionHandle(), handler.getNativeHandle());
		return new ArtistClusterQuerySubscription(handle);
	}

	@Override
	public int compareResults(ArtistClusterQueryResult a,
			ArtistClusterQueryResult b) {
		return nCompareResults(this.getPeerHandle(), a.getNativeHandle(),
				b.getNativeHandle());
	}

	private native static long nCreateSubscription(long queryHandle,
			long sessionHandle, long handlerHandle);

	private native static int nCompareResults(long queryHandle, long aHandle, long bHandle);

	private static native long nCreateForView(byte[] bytes);

	public static class Builder extends AbstractQueryBuilder<ArtistClusterQuery, ArtistClusterQueryResult> {

		private final ViewId viewId;

		private Builder(ViewId viewId) {
			this.viewId = viewId;
		}

		@Override
		public ArtistClusterQuery build(ValvavanSession session) {
			Preconditions.checkNotNull(session, "session");
			// A native query is created on every build call, so one Builder can produce several
			// ArtistClusterQuery objects, each tied to the session it was given.
			long queryHandle = ArtistClusterQuery.nCreateForView(this.viewId
					.getBytes(true));

			return new ArtistClusterQuery(queryHandle, session);
		}
	}
}
