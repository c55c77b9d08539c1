/*
 * Abstract base for clusters grouped by year and month, with year, month and an unknown flag read
 * from native code on every call. Its contents are documents. documentQuery and createQuery wrap
 * the native cluster content query in a DocumentQuery for a session, while createBuilder returns a
 * builder over the same handle, tagged with the year and month. getViewIdCore and the accessors
 * are final, so subclasses share these native lookups.
 */
package valvavan.query;

import com.valvavan.util.Preconditions;

import valvavan.ValvavanSession;

public abstract class DateClusterQueryResult extends AbstractClusterQueryResult {

	public DateClusterQueryResult(long pointer) {
		super(pointer);
	}

	/**
	 * Gets the year associated with this cluster.
	 * 
	 * @return year
	 */
	public final int getYear() {
		return nGetYear(this.getNativeHandle());
	}

	/**
	 * Gets the month associated with this cluster.
	 * 
	 * @return month
	 */
	public final int getMonth() {
		return nGetMonth(this.getNativeHandle());
	}

	/**
	 * Returns true if this corresponds to an unknown cluster of documents.
	 */
	public final boolean isUnknown() {
		return nIsUnknownCluster(this.getNativeHandle());
	}

	public final DocumentQuery documentQuery(ValvavanSession session) {
		Preconditions.checkNotNull(session, "session");
		// Throws if session is null; the content query handle is read again on each call.
		long queryHandle = nGetClusterContentQuery(this.getNativeHandle());

		return new DocumentQuery(queryHandle, session);
	}

	@Override
	public AbstractQuery createQuery(ValvavanSession session) {
		// The declared return type is the raw AbstractQuery, but the object returned is the
		// DocumentQuery from documentQuery.
		return this.documentQuery(session);
	}

	private native static long nGetClusterContentQuery(long handle);

	private native static int nGetYear(long handle);

	private native static int nGetMonth(long handle);

	private native static boolean nIsUnknownCluster(long handle);

	@Override
	public AbstractQuery.AbstractQueryBuilder<DocumentQuery, DocumentQueryResult> createBuilder() {
		DocumentQuery.Builder builder = DocumentQuery.Builder.fromNativeQuery(nGetClusterContentQuery(getNativeHandle()));
		// Year and month are read now and added to the builder's toString after ": tag: ", which
		// lets builders from different clusters be told apart in output.
		builder.setTag("Year: " + getYear() + ", month: " + getMonth());
		return builder;
	}

	@Override
	protected final native byte[] getViewIdCore(long handle);

	@Override
	public String toString() {
		// Replaces the native peer description with the runtime simple class name plus year and
		// month, so subclasses such as DocumentClusterQueryResult print their own name.
		return new StringBuilder(getClass().getSimpleName())
				.append("{ year: ")
				.append(getYear())
				.append(", month: ")
				.append(getMonth())
				.append("}")
				.toString();
	}
}
