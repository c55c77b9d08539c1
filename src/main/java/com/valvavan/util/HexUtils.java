package com.valvavan.util;

/**
 * Conversion between byte arrays and lower-case hexadecimal strings (two digits per byte).
 */
public final class HexUtils {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private HexUtils() {
  }

  public static String toHexString(byte[] bytes) {
    Preconditions.checkNotNull(bytes, "bytes");
    final char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
      chars[2 * i + 1] = DIGITS[bytes[i] & 0xF];
    }
    return new String(chars);
  }

  /**
   * Accepts upper- and lower-case digits; an odd length or a non-hex character throws
   * IllegalArgumentException.
   */
  public static byte[] fromHexString(String hexString) {
    Preconditions.checkNotNull(hexString, "hexString");
    if (hexString.length() % 2 != 0) {
      throw new IllegalArgumentException("hex string has odd length: " + hexString);
    }
    final byte[] result = new byte[hexString.length() / 2];
    for (int i = 0; i < result.length; i++) {
      final int high = Character.digit(hexString.charAt(2 * i), 16);
      final int low = Character.digit(hexString.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("not a hex string: " + hexString);
      }
      result[i] = (byte) ((high << 4) | low);
    }
    return result;
  }
}
