/*
 * Reads each field of one comment result from native code by its handle and converts it to a Java
 * type. Ids come from raw bytes, the user id from a long, the creation time from a millisecond
 * timestamp and the body as a string.
 */
package valvavan.comment;

import java.util.Date;

import valvavan.UserId;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.query.AbstractQueryResult;

public class CommentQueryResult extends AbstractQueryResult {
	public CommentQueryResult(long nativeQueryResultHandle) {
		super(nativeQueryResultHandle);
	}

	public CommentId getCommentId() {
		byte[] idBytes = nGetCommentId(getNativeHandle());
		// Wraps the returned array without copying it; CommentId requires exactly 32 bytes.
		return CommentId.fromBytes(idBytes, false);
	}

	public UserId getUserId() {
		long userIdLong = nGetUserId(getNativeHandle());
		return UserId.fromLong(userIdLong);
	}

	public DocumentId getDocumentId() {
		byte[] idBytes = nGetDocumentId(getNativeHandle());
		return DocumentId.fromBytes(idBytes, false);
	}

	public BranchId getBranchId() {
		byte[] idBytes = nGetBranchId(getNativeHandle());
		return BranchId.fromBytes(idBytes, false);
	}

	public Date getCreatedAt() {
		long timestamp = nGetCreatedAt(getNativeHandle());
		// Date reads the value as milliseconds since the epoch; for example, 0 gives the epoch
		// itself.
		return new Date(timestamp);
	}

	public String getBody() {
		return nGetBody(getNativeHandle());
	}

	/* Native Methods */
	private static native byte[] nGetCommentId(long nativeQueryResultHandle);

	private static native long nGetUserId(long nativeQueryResultHandle);

	private static native byte[] nGetDocumentId(long nativeQueryResultHandle);

	private static native byte[] nGetBranchId(long nativeQueryResultHandle);

	private static native long nGetCreatedAt(long nativeQueryResultHandle);

	private static native String nGetBody(long nativeQueryResultHandle);

	/**
	 * Implemented natively to supply the view id bytes for this result's handle.
	 */
	@Override
	protected native byte[] getViewIdCore(long nativeQueryResultHandle);

}
