package valvavan.query;

import com.valvavan.fw.CppNativePeer;

import valvavan.views.ViewId;

public abstract class AbstractQueryResult {
	private final CppNativePeer peer;

	protected AbstractQueryResult(long pointer) {
		super();
		this.peer = new CppNativePeer(pointer, this);
	}

	public final long getNativeHandle() {
		return peer.getPointer();
	}

	/**
	 * Returns null when the native side reports no view id. Otherwise the bytes are wrapped with
	 * fromBytes(bytes, false).
	 */
	public final ViewId getViewId() {
		byte[] viewIdBytes = getViewIdCore(getNativeHandle());
		if (viewIdBytes != null) {
			return ViewId.fromBytes(viewIdBytes, false);
		}
		return null;
	}

	@Override
	public String toString() {
		return peer.describe(this);
	}

	/**
	 * Only the class itself should call this method.
	 * 
	 * Gets the view id for a particular piece of data.
	 * 
	 * @param handle
	 *            A handle to one of the descendant QueryResult objects
	 * 
	 * @return the bytes of the associated view id, or null if there is none.
	 */
	protected abstract byte[] getViewIdCore(long handle);
}
