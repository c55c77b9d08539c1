/*
 * Identifies a comment by a 32-byte value, created from raw bytes or from a hex string through
 * AbstractLargeId.
 */
package valvavan.comment;

import valvavan.core.AbstractLargeId;

public class CommentId extends AbstractLargeId {

	public CommentId(byte[] byteArray, boolean copy) {
		super(byteArray, copy);
	}

	/**
	 * Kept private so that hex parsing is reached only through fromString.
	 */
	private CommentId(String string) {
		super(string);
	}

	public static CommentId fromString(String id) {
		return new CommentId(id);
	}

	public static CommentId fromBytes(byte[] byteArray, boolean copy) {
		return new CommentId(byteArray, copy);
	}

}
