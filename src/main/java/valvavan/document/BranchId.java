/*
 * Gives branch ids their own type over AbstractLargeId, so they can't be passed where a document
 * or revision id is expected.
 */
package valvavan.document;

import valvavan.core.AbstractLargeId;

public final class BranchId extends AbstractLargeId {

	private BranchId(byte[] data, boolean copyBytes) {
		super(data, copyBytes);
	}

    private BranchId(String id) {
        super(id);
    }

	public static BranchId fromString(String id) {
		return new BranchId(id);
	}

	public static BranchId fromBytes(byte[] data, boolean copyBytes) {
		return new BranchId(data, copyBytes);
	}
}
