/*
 * Converts between Java strings and UTF-8 bytes, returning null for null input in either
 * direction; both methods share one Charset that is looked up lazily.
 */
package com.valvavan.util;

import java.nio.charset.Charset;

public final class Utf8Helper {
    private Utf8Helper() {
    }

    private static Charset charset;

    /**
     * Looked up on first use and cached in charset for later calls.
     */
    private static Charset getCharset() {
        if (charset == null)
            charset = Charset.forName("UTF8");
        return charset;
    }

    public static final byte[] encode(final String unicodeString) {
        if (unicodeString != null)
            return unicodeString.getBytes(getCharset());

        return null;
    }

    public static final String decode(final byte[] utg8String) {
        if (utg8String != null)
            return new String(utg8String, getCharset());

        return null;
    }
}
