/*
 * Decodes a Base64 string and writes each decoded byte as two uppercase hex digits.
 */
package com.valvavan.skydroid.util;

import android.util.Base64;

public class Base64Utils {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String base64ToHex(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

        int length = bytes.length;
        char[] output = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // Masking turns the signed byte into 0-255, so byte -1 becomes 255 and yields "FF".
            int value = bytes[i] & 0xFF;
            output[i * 2] = HEX_CHARS[value >>> 4];
            output[i * 2 + 1] = HEX_CHARS[value & 0x0F];
        }

        return new String(output);
    }
}
