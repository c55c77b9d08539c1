/*
 * Converts IDs between long, int, byte-array and hexadecimal string forms, padding hex output to a
 * fixed width and parsing hex input as unsigned.
 */
package com.valvavan.fw;

import com.valvavan.util.HexUtils;

/**
 * Class with utility methods to work with IDs.
 */
public class IdHelper
{
    private static final int LONG_HEX_WIDTH = 16;
    /**
     * Eight hex digits cover all 32 bits of an int.
     */
    private static final int INT_HEX_WIDTH = 8;

    private IdHelper()
    {
        // not instantiable
    }

    public static String longToHex(final long value)
    {
        // Long.toHexString prints the two's-complement bits without a sign, so 255 gives
        // 00000000000000ff and -1 gives sixteen f digits.
        return padLeft(Long.toHexString(value), LONG_HEX_WIDTH);
    }

    public static String bytesToHex(final byte[] value)
    {
        return HexUtils.toHexString(value);
    }

    public static long hexToLong(final String hexString)
    {
        // Parsing as unsigned accepts up to 16 hex digits, so ffffffffffffffff returns -1; more
        // digits or a minus sign throw NumberFormatException.
        return Long.parseUnsignedLong(hexString, 16);
    }

    public static byte[] hexToBytes(final String hexString, final int expectedLength)
    {
        final byte[] result = HexUtils.fromHexString(hexString);

        // The decoded byte count is compared, so a caller expecting 4 bytes gets an exception for
        // any input that decodes to another size.
        if(result.length != expectedLength)
        {
            throw new IllegalArgumentException("hexString is of invalid size: " + hexString
                + ", obtainedSize: " + result.length
                + ", expected size:" + expectedLength);
        }

        return result;
    }

    public static int hexToInt(final String hexString)
    {
        // The cast keeps only the low 32 bits: ffffffff gives -1, and 100000001 gives 1 without
        // error.
        return (int)Long.parseUnsignedLong(hexString, 16);
    }

    /**
     * The result is zero-padded to 8 digits, so 255 gives "000000ff" and -1 gives "ffffffff".
     */
    public static String intToHex(final int value)
    {
        return padLeft(Integer.toHexString(value), INT_HEX_WIDTH);
    }

    private static String padLeft(final String value, final int width)
    {
        final int valueLength = value.length();

        String result;
        // Shorter values get leading zeros; longer ones are returned whole, never truncated.
        if(valueLength < width)
        {
            final StringBuilder sb = new StringBuilder(width);

            for(int i = 0, n = width - valueLength; i < n; ++i)
            {
                sb.append('0');
            }

            sb.append(value);

            result = sb.toString();
        }
        else
        {
            result = value;
        }

        return result;
    }

    public static int longHashCode(final long value)
    {
        // from Long.hashCode

        return (int)(value ^ (value >>> 32));
    }

}
