/*
 * Map from MetadataKey to Variant whose storage is a native map addressed by the key's int value.
 * putCore and getCore, which override AbstractUnorderedMap, forward to putVariant and getVariant;
 * the typed put helpers wrap their argument in a Variant first.
 */
package com.valvavan.fw.collections;

import com.valvavan.fw.Variant;
import com.valvavan.util.Preconditions;

import java.util.Date;

import valvavan.hapi.queries.MetadataKey;

public final class MetadataValuesMap extends AbstractUnorderedMap<MetadataKey, Variant>
{
    @Override
    protected Object putCore(long nativeReference, final Object key, final Object value)
    {
        // A key of any other class throws ClassCastException here, while getVariant returns null
        // for it.
        return putVariant(nativeReference, (MetadataKey)key, (Variant) value);
    }

    @Override
    protected Object getCore(long nativeReference, final Object key)
    {
        return getVariant(nativeReference, key);
    }

    private MetadataValuesMap(long nativeReference)
    {
        super(nativeReference);
    }

    public MetadataValuesMap()
    {
        this(nCreate());
    }

    public Variant putString(final MetadataKey key, final String value)
    {
        return this.put(key, Variant.fromString(value));
    }

    public Variant putLong(final MetadataKey key, final long value)
    {
        return this.put(key, Variant.fromLong(value));
    }

    public Variant putDouble(final MetadataKey key, final double value)
    {
        return this.put(key, Variant.fromDouble(value));
    }

    public Variant putDate(final MetadataKey key, final Date value)
    {
        Preconditions.checkNotNull(value, "value");

        // Milliseconds times 1,000,000 gives nanoseconds since 1970: 1500 ms is stored as
        // 1,500,000,000. The product wraps for dates beyond about 292 years from 1970.
        return this.put(key, Variant.fromLong(value.getTime() * 1000000));
    }

    protected Variant putVariant(long nativeReference, final MetadataKey key, final Variant variant)
    {
        long peer = nPut(getNativeReference(), key.getValue(), variant.getReference());
        // The native put returns a reference that is wrapped in a new Variant, or null when it is
        // zero.
        return Variant.fromReference(peer);
    }

    protected Variant getVariant(long nativeReference, final Object key)
    {
        if (!(key instanceof MetadataKey)) {
            return null;
        }
        long peer = nGet(getNativeReference(), ((MetadataKey)key).getValue());
        return Variant.fromReference(peer);
    }



    @Override
    protected int sizeCore(long nativeReference) {
        return nSize(getNativeReference());
    }

    private static native long nCreate();

    private static native long nGet(long peer, int key);

    private static native long nPut(long peer, int key, long variant);

    private static native int nSize(long nativeReference);

}
