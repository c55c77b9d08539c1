/*
 * Queries the date clusters of documents in one view and returns DocumentClusterQueryResult
 * objects. It is built only through builderFor with a ViewId, and build turns the view id bytes
 * into a native query bound to a session. On the first load or subscribe, the base class creates a
 * DocumentClusterQuerySubscriptionHandler and a native subscription that links query, session and
 * handler. Result sorting uses the native comparison.
 */
package valvavan.query;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.DocumentClusterQuerySubscription;
import com.valvavan.fw.query.DocumentClusterQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;
import valvavan.views.ViewId;

public final class DocumentClusterQuery extends
		AbstractQuery<DocumentClusterQueryResult> {

	/**
	 * Private, so Builder.build is the only way to get an instance.
	 */
	private DocumentClusterQuery(long pointer, ValvavanSession session) {
		super(pointer, session);
	}

	public static Builder builderFor(ViewId viewId) {
		Preconditions.checkNotNull(viewId, "viewId");
		return new Builder(viewId);
	}

	@Override
	protected AbstractSubscriptionHandler<DocumentClusterQueryResult> createHandler() {
		return new DocumentClusterQuerySubscriptionHandler();
	}

	@Override
	protected AbstractSubscription<DocumentClusterQueryResult> createSubscription(
			AbstractSubscriptionHandler<DocumentClusterQueryResult> handler) {
		// The handler's native handle is passed so that native code can report loaded results back
		// through it.
		long handle = nCreateSubscription(this.getPeerHandle(), this.getSessionHandle(), handler.getNativeHandle());
		return new DocumentClusterQuerySubscription(handle);
	}

	@Override
	public int compareResults(DocumentClusterQueryResult a, DocumentClusterQueryResult b) {
		// Backs getComparator in the base class, so sorting results with that comparator follows
		// the native query order.
		return nCompareResults(this.getPeerHandle(), a.getNativeHandle(), b.getNativeHandle());
	}

	private native static long nCreateSubscription(long queryHandle, long sessionHandle, long handlerHandle);

	private native static int nCompareResults(long queryHandle, long aHandle, long bHandle);

	private static native long nCreateForView(byte[] bytes);

	public static class Builder extends
			AbstractQueryBuilder<DocumentClusterQuery, DocumentClusterQueryResult> {
		private final ViewId viewId;

		private Builder(ViewId viewId) {
			this.viewId = viewId;
		}

		@Override
		public DocumentClusterQuery build(ValvavanSession session) {
			Preconditions.checkNotNull(session, "session");

			// A new native query is created from the view id bytes on every build call, so the
			// Builder can be reused for several sessions.
			long queryHandle = nCreateForView(viewId.getBytes(true));

			return new DocumentClusterQuery(queryHandle, session);
		}
	}

}
