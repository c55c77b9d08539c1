/*
 * Map from String to Variant backed by a native map keyed by the string itself. putCore and
 * getCore, which override AbstractUnorderedMap, forward to putVariant and getVariant, and the
 * typed put helpers build the Variant first, so a null String or byte array value fails in
 * Variant's null check.
 */
package com.valvavan.fw.collections;

import com.valvavan.fw.Variant;
import com.valvavan.util.NativeCallback;
import com.valvavan.util.Preconditions;

import java.util.Date;

public final class StringValuesMap extends AbstractUnorderedMap<String, Variant>
{

    @Override
    protected Object putCore(long nativeReference, final Object key, final Object value)
    {
        // A non-String key throws ClassCastException in this cast; getVariant instead returns null
        // for one.
        return putVariant(nativeReference, (String)key, (Variant) value);
    }

    @Override
    protected Object getCore(long nativeReference, final Object key)
    {
        return getVariant(nativeReference, key);
    }

    @NativeCallback
    private StringValuesMap(long nativeReference)
    {
        super(nativeReference);
    }

    public StringValuesMap()
    {
        this(nCreate());
    }

    public Variant putString(final String key, final String value)
    {
        return this.put(key, Variant.fromString(value));
    }

    public Variant putLong(final String key, final long value)
    {
        return this.put(key, Variant.fromLong(value));
    }

    public Variant putDouble(final String key, final double value)
    {
        return this.put(key, Variant.fromDouble(value));
    }

    public Variant putDate(final String key, final Date value)
    {
        Preconditions.checkNotNull(value, "value");

        // Stores nanoseconds since 1970 (milliseconds times 1,000,000), the same encoding as
        // MetadataValuesMap.putDate.
        return this.put(key, Variant.fromLong(value.getTime() * 1000000));
    }

    public Variant putBytes(final String key, final byte[] value)
    {
        return this.put(key, Variant.fromBytes(value));
    }

    protected Variant putVariant(long nativeReference, final String key, final Variant variant)
    {
        nPut(getNativeReference(), key, variant.getReference());
        // The native put returns nothing, so this always reports null rather than a previous
        // value.
        return null;
    }

    protected Variant getVariant(long nativeReference, final Object key)
    {
        if (!(key instanceof String)) {
            return null;
        }
        long peer = nGet(getNativeReference(), (String)key);
        // A zero reference from the native lookup becomes null; otherwise each call wraps a new
        // Variant.
        return Variant.fromReference(peer);
    }



    @Override
    protected int sizeCore(long nativeReference) {
        return nSize(getNativeReference());
    }

    private static native long nCreate();

    private static native long nGet(long peer, String key);

    private static native void nPut(long peer, String key, long variant);

    private static native int nSize(long nativeReference);

}
