/*
 * A concrete date cluster result that adds nothing to DateClusterQueryResult.
 */
package valvavan.query;

public final class DocumentClusterQueryResult extends DateClusterQueryResult {
	public DocumentClusterQueryResult(long handle) {
		super(handle);
	}
}
