/*
 * Wraps an int id, given directly or parsed from hex, with a lazily cached hex form and equality
 * by value.
 */
package valvavan.core;

import com.valvavan.fw.IdHelper;
import com.valvavan.util.Preconditions;

public class AbstractIntegerId extends AbstractId {

	private final int value;

	private String hexCache;

	protected AbstractIntegerId(int value) {
		this.value = value;
	}

	protected AbstractIntegerId(String hexString) {
		Preconditions.checkNotNull(hexString, "hexString");
		this.value = IdHelper.hexToInt(hexString);
	}

	@Override
	public final String getHexString() {
		// The value never changes, so the cached hex stays valid; concurrent first calls simply
		// build the same string.
		if (hexCache == null) {
			hexCache = IdHelper.intToHex(value);
		}

		return hexCache;
	}

	public int getValue() {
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

		// Matches when o is of this id's class or a subclass of it, and then compares only the int
		// value.
		if (getClass().isAssignableFrom(o.getClass())) {
			final AbstractIntegerId other = (AbstractIntegerId) o;
			return value == other.value;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return value;
	}

}
