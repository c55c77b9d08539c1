package valvavan.hapi;

import java.math.BigInteger;

/**
 * Represents the content hash payload field.
 *
 */
public final class ContentHash {

	private final String hexValue;

	private ContentHash(final String hexString)
	{
		hexValue = hexString;
	}

	@Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o instanceof ContentHash)
        {
            // The strings are compared exactly and case matters, so "ab12" and "AB12" are
            // different hashes.
            return hexValue.equals(((ContentHash)o).hexValue);
        }

        return false;
    }

    /** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		return hexValue.hashCode();
	}


	/**
	 * Constructs a ContentHash from the specified string
	 *
	 * @param hexString Hexadecimal string representation of a ContentHash.
	 * @return the constructed ContentHash.
	 */
	public static ContentHash fromHexString(final String hexString)
	{
		// Only null is rejected; any other text, hex or not, is stored as given.
		if (hexString == null)
		{
			throw new IllegalArgumentException("hexString cannot be null");
		}

		return new ContentHash(hexString);
	}

	/**
	 * Constructs a ContentHash from a hash given as a long, as native code returns it.
	 *
	 * @param value the hash's 64 bits.
	 * @return the ContentHash whose hexadecimal string is those bits, unsigned.
	 */
	public static ContentHash fromLong(final long value)
	{
		return new ContentHash(Long.toHexString(value));
	}

	/**
	 * Returns this ContentHash as a long, as native code takes it: the low 64 bits of the
	 * hexadecimal value, so fromLong(value).getAsLong() is value.
	 *
	 * @return the hash as a long.
	 */
	public long getAsLong()
	{
		return new BigInteger(hexValue, 16).longValue();
	}

	/**
	 * Returns a hexadecimal string representation of this ContentHash.
	 *
	 * @return A hexadecimal string representation of this ContentHash
	 */
	public String getAsHexString()
	{
		return hexValue;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return new StringBuffer("ContentHash: '")
				.append(getAsHexString())
				.append("'").toString();
	}
}
