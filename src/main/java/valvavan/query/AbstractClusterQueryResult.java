package valvavan.query;

import valvavan.ValvavanSession;

/**
 * Base class for a cluster of files. Descendant classes describe clusters by
 * dates, albums or artists.
 */
public abstract class AbstractClusterQueryResult<R extends AbstractQueryResult, Q extends AbstractQuery<R>>
		extends AbstractQueryResult {

	/**
	 * Package-private constructor to be used by descendant classes.
	 * 
	 * @param pointer
	 *            pointer to native cluster object
	 */
	AbstractClusterQueryResult(long pointer) {
		// Descendants pass the pointer of their own native cluster object. Every native getter
		// they define reads it back through getNativeHandle, so all calls on one result use this
		// same handle.
		super(pointer);
	}

	/**
	 * Creates a query that can be used to examine the contents of this
	 * cluster.
	 * 
	 * @param session
	 *            the {@link ValvavanSession} we are related to
	 * @return a query that can be used to examine the contents of this cluster
	 */
	public abstract Q createQuery(ValvavanSession session);

	/**
	 * Creates a {@link AbstractQuery.AbstractQueryBuilder} that can create the
	 * same query the createQuery(session) method creates.
	 * 
	 * @return a {@link AbstractQuery.AbstractQueryBuilder} than can create the
	 *         same query
	 */
	public abstract AbstractQuery.AbstractQueryBuilder<Q, R> createBuilder();
}
