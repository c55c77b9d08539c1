/*
 * Forwards put, get and size to subclass hooks that receive the native reference held by a
 * CppNativePeer, so the entries live only in native memory. putAll, containsKey and isEmpty are
 * built on those three. Subclasses supply only the three Core hooks, since the other methods are
 * final except clear.
 */
package com.valvavan.fw.collections;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.Preconditions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map view over a native unordered map that keeps no entries on the Java side, the map sibling of
 * AbstractVectorList. Only put, get, size and the lookups built on them work; the other operations
 * throw UnsupportedOperationException.
 */
public abstract class AbstractUnorderedMap<K, V> implements Map<K, V>
{

    /**
     * Owns the native reference; getNativeReference reads it on every call instead of caching a
     * copy.
     */
    private final CppNativePeer peer;

    /**
     * Whatever this returns is handed back from put as the previous value.
     */
    protected abstract Object putCore(long nativeReference, Object key, Object value);

    /**
     * containsKey treats a null result as an absent key.
     */
    protected abstract Object getCore(long nativeReference, Object key);

    protected abstract int sizeCore(long nativeReference);

    /**
     * The reference must be nonzero, and this map is registered with NativePeerManager through
     * its peer.
     */
    protected AbstractUnorderedMap(final long nativeReference)
    {
        this.peer = new CppNativePeer(nativeReference, this);
    }

    public final long getNativeReference()
    {
        return this.peer.getPointer();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final V put(final K key, final V value)
    {
        // Both null checks run before any native call, so nulls never reach putCore.
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(value, "value");

        return (V)this.putCore(getNativeReference(), key, value);
    }

    @Override
    public final void putAll(final Map<? extends K, ? extends V> map)
    {
        Preconditions.checkNotNull(map, "map");

        // Entries go in one at a time, so a null key or value partway through throws after the
        // earlier entries are already stored.
        for(final Map.Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final V get(final Object key)
    {
        // Unlike put, the key is not checked here; a null key goes to getCore as is.
        return (V)this.getCore(getNativeReference(), key);
    }

    @Override
    public final boolean containsKey(final Object key)
    {
        // Because put rejects null values, a stored key never maps to null, so a null from get
        // means the key is absent.
        return this.get(key) != null;
    }

    @Override
    public final int size()
    {
        return this.sizeCore(getNativeReference());
    }

    @Override
    public final boolean isEmpty()
    {
        return this.size() == 0;
    }

    @Override
    public void clear()
    {
        // Not final, unlike the other unsupported operations, so a subclass may override it with a
        // native clear.
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsValue(final Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final V remove(final Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Set<K> keySet()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Collection<V> values()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Set<Map.Entry<K, V>> entrySet()
    {
        throw new UnsupportedOperationException();
    }

}
