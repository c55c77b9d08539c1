/*
 * Gives revision ids their own type over AbstractLargeId; fromBytes passes copyBytes unchanged to
 * the shared base constructor.
 */
package valvavan.document;

import valvavan.core.AbstractLargeId;

public final class RevisionId extends AbstractLargeId {

	private RevisionId(byte[] data, boolean copyBytes) {
		super(data, copyBytes);
	}

    private RevisionId(String id) {
        super(id);
    }

	public static RevisionId fromString(String id) {
		return new RevisionId(id);
	}

	public static RevisionId fromBytes(byte[] data, boolean copyBytes) {
		return new RevisionId(data, copyBytes);
	}
}
