/*
 * Holds an id of exactly 32 bytes as a byte array, built from bytes or from hex. It caches the hex
 * form and bases equality and hashing on the byte contents.
 */
package valvavan.core;

import com.valvavan.fw.IdHelper;
import com.valvavan.util.Preconditions;

import java.util.Arrays;

public abstract class AbstractLargeId extends AbstractId {

	/** Size of large IDs in bytes. */
	public static final int SIZE = 32;

	private final byte[] bytes;

	private String hexCache;

	/**
	 * With copy false, the caller's array becomes this id's storage, so later writes by the caller
	 * change the id; copy true takes a private copy instead.
	 */
	protected AbstractLargeId(byte[] byteArray, boolean copy) {
		Preconditions.checkNotNull(byteArray, "array");
		Preconditions.checkTrue(byteArray.length == SIZE, "wrong size of byteArray");

		if (copy) {
			byte[] buffer = new byte[SIZE];
			System.arraycopy(byteArray, 0, buffer, 0, SIZE);

			this.bytes = buffer;
		} else {
			this.bytes = byteArray;
		}
	}

	protected AbstractLargeId(String hexString) {
		Preconditions.checkNotNull(hexString, "hexString");
		this.bytes = IdHelper.hexToBytes(hexString, SIZE);
	}

	@Override
	public final String getHexString() {
		if (hexCache == null) {
			hexCache = IdHelper.bytesToHex(bytes);
		}

		return hexCache;
	}

	public final byte[] getBytes(boolean shared) {
		// When shared is true, the internal array itself is returned to avoid a 32-byte copy, so
		// the caller must not write to it.
		if (shared) {
			return bytes;
		} else {
			byte[] buffer = new byte[SIZE];
			System.arraycopy(bytes, 0, buffer, 0, SIZE);

			return buffer;
		}
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		// Compares contents, so two ids built from separate arrays holding the same bytes are
		// equal and hash alike.
		if (getClass().isAssignableFrom(o.getClass())) {
			AbstractLargeId other = (AbstractLargeId) o;
			return Arrays.equals(bytes, other.bytes);
		}

		return false;
	}

}
