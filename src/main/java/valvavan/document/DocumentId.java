/*
 * Gives document ids their own type over AbstractLargeId; the private constructors leave
 * fromString and fromBytes as the only ways to build one.
 */
package valvavan.document;

import valvavan.core.AbstractLargeId;

public final class DocumentId extends AbstractLargeId {

	private DocumentId(byte[] data, boolean copyBytes) {
		super(data, copyBytes);
	}

    private DocumentId(String id) {
        super(id);
    }

	public static DocumentId fromString(String id) {
		return new DocumentId(id);
	}

	public static DocumentId fromBytes(byte[] data, boolean copyBytes) {
		return new DocumentId(data, copyBytes);
	}
}
