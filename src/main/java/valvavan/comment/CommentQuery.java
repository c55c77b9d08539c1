/*
 * Builds comment queries in one of two ways: by wrapping an existing native query handle, or by
 * creating one natively from a view id plus a document's document, revision and branch ids.
 * Callers go through Builder, where forNativeReference or forViewAndDocument picks the source and
 * buildQuery(session) binds the query to a session. Native code handles the ordering of results
 * and the creation of subscriptions, using this query's peer handle, the session handle and the
 * handler's native handle.
 */
package valvavan.comment;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.CommentQuerySubscription;
import com.valvavan.fw.query.CommentQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;
import valvavan.document.UpDocument;
import valvavan.query.AbstractQuery;
import valvavan.views.ViewId;

public class CommentQuery extends AbstractQuery<CommentQueryResult> {

	private CommentQuery(long nativeCommentQueryHandle, ValvavanSession session) {
		super(nativeCommentQueryHandle, session);
	}

	private static CommentQuery create(ValvavanSession session, ViewId viewId,
			UpDocument upDocument) {
		Preconditions.checkNotNull(session, "session");
		Preconditions.checkNotNull(viewId, "view id");
		Preconditions.checkNotNull(upDocument, "document");

		// Shared arrays are the ids' own storage, passed to native code without copying, so any
		// write into them would change the ids themselves.
		byte[] viewIdBytes = viewId.getBytes(/* shared= */true);
		byte[] documentIdBytes = upDocument.getDocumentId().getBytes(/* shared= */true);
		byte[] revisionIdBytes = upDocument.getRevisionId().getBytes(/* shared= */true);
		byte[] branchIdBytes = upDocument.getBranchId().getBytes(/* shared= */true);

		long commentQueryHandle = nCreate(viewIdBytes, documentIdBytes, revisionIdBytes,
				branchIdBytes);
		return new CommentQuery(commentQueryHandle, session);
	}

	/**
	 * Create a query builder from the raw jni object.
	 * 
	 * @param nativeCommentQueryHandle
	 *            native object.
	 * @return the builder for the comment query.
	 */
	public static Builder forNativeReference(
			long nativeCommentQueryHandle) {
		Preconditions.checkNotNull(nativeCommentQueryHandle, "native reference to Comment Query");
		return new Builder(nativeCommentQueryHandle);
	}

	public static Builder forViewAndDocument(ViewId view, UpDocument document) {
		Preconditions.checkNotNull(view);
		Preconditions.checkNotNull(document);

		return new Builder(view, document);
	}

	@Override
	public int compareResults(CommentQueryResult object1, CommentQueryResult object2) {
		// Native code makes the whole comparison, working from the two results' native handles.
		return nCompareResults(object1.getNativeHandle(), object2.getNativeHandle());
	}

	@Override
	protected AbstractSubscriptionHandler<CommentQueryResult> createHandler() {
		return new CommentQuerySubscriptionHandler();
	}

	@Override
	protected AbstractSubscription<CommentQueryResult> createSubscription(
			AbstractSubscriptionHandler<CommentQueryResult> handler) {
		// The native subscription ties together this query's peer, the owning session and the
		// handler, so the handler must already exist when this runs.
		long nativeSubscription = nCreateSubscription(getPeerHandle(), getSessionHandle(),
				handler.getNativeHandle());
		return new CommentQuerySubscription(nativeSubscription);
	}

	/* Native methods */
	private static native int nCompareResults(long nativeResult1, long nativeResult2);

	private static native long nCreate(byte[] viewIdBytes, byte[] documentIdBytes,
			byte[] revisionIdBytes, byte[] branchIdBytes);

	private static native long nCreateSubscription(long nativeQuery, long nativeSession,
			long nativeHandler);

	/**
	 * Holds one of two sources: a view and a document, or a native handle. Each private
	 * constructor fills one source and leaves the other null or zero.
	 */
	public static class Builder extends AbstractQuery.AbstractQueryBuilder {

		private final ViewId view;
		private final UpDocument document;
		private final long nativeReference;

		@Override
		public AbstractQuery<?> build(ValvavanSession session) {
			// Delegates to buildQuery, which returns the narrower CommentQuery type.
			return buildQuery(session);
		}

		private Builder(ViewId view, UpDocument document) {
			this.view = view;
			this.document = document;
			this.nativeReference = 0;
		}

		private Builder(long nativeReference) {
			this.view = null;
			this.document = null;
			this.nativeReference = nativeReference;
		}

		public CommentQuery buildQuery(ValvavanSession session) {
			Preconditions.checkNotNull(session, "session");

			// A stored handle of 0 counts as no handle, so the query is created from the view and
			// document instead of being wrapped.
			if (nativeReference != 0) {
				return new CommentQuery(nativeReference, session);
			} else {
				return CommentQuery.create(session, view, document);
			}
		}
	}

}
