/*
 * Wraps a long id, given directly or parsed from hex, with a lazily cached hex form and equality
 * by value.
 */
package valvavan.core;

import com.valvavan.fw.IdHelper;
import com.valvavan.util.Preconditions;

public class AbstractLongId extends AbstractId {

	private final long value;

	private String hexCache;

	protected AbstractLongId(long value) {
		this.value = value;
	}

	protected AbstractLongId(String hexString) {
		Preconditions.checkNotNull(hexString, "hexString");
		this.value = IdHelper.hexToLong(hexString);
	}

	@Override
	public final String getHexString() {
		// The value is final, so the cached hex never goes stale once computed.
		if (hexCache == null) {
			hexCache = IdHelper.longToHex(value);
		}

		return hexCache;
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (getClass().isAssignableFrom(o.getClass())) {
			final AbstractLongId other = (AbstractLongId) o;
			return value == other.value;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes through IdHelper from the value alone, so equal values produce equal hashes, in
		// line with equals.
		return IdHelper.longHashCode(value);
	}
}
