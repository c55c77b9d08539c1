package valvavan.hapi;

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
