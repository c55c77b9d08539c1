/*
 * Holds the item class of a native-backed collection and the checks its subclasses share. The
 * size, mutability and item-type queries go through the native reference that NumberConverter
 * reads off this object. A zero reference means no native peer, which reads as empty and
 * immutable. The item class is resolved on first use and then cached.
 */
package com.valvavan.core;

import com.valvavan.util.CollectionHelper;
import com.valvavan.util.NativeObjectRegistry;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.UpTypeMapper;

import valvavan.core.UpRuntimeObject;

/**
 * Base of the native runtime collections (UpArray, UpDictionary, UpObjectSet): a native
 * collection whose items are of one Java class. Without an explicit item class the class mapped
 * to the native collection's item type is used.
 */
public abstract class UpTypedCollection<T> extends UpRuntimeObject {

    /**
     * Null until getItemClass resolves it; once set it is never reset.
     */
    private Class<T> itemClass;

    protected UpTypedCollection(UpRuntimeObjectNativePeer peer) {
        this(peer, null);
    }

    protected UpTypedCollection(UpRuntimeObjectNativePeer peer, Class<T> itemClass) {
        super(peer);
        this.itemClass = itemClass;
    }

    @SuppressWarnings("unchecked")
    public final Class<T> getItemClass() {
        if (itemClass == null) {
            // Without a peer there is no native item type to look up.
            Class<?> mapped = hasPeer()
                    ? UpTypeMapper.getInstance().getClassForIndex(CollectionHelper.getCollectionItemTypeIndex(getNativeRef()))
                    : null;
            // A type index that maps to no class falls back to Object, which accepts any item.
            itemClass = (Class<T>) (mapped != null ? mapped : Object.class);
        }
        return itemClass;
    }

    protected final long getNativeRef() {
        return NumberConverter.getInstance().getNativeReference(this);
    }

    protected final boolean hasPeer() {
        // Zero means there is no native peer.
        return getNativeRef() != 0L;
    }

    /**
     * Throws UnsupportedOperationException for an immutable collection or one without a peer.
     */
    protected final void ensureMutable() {
        if (!hasPeer() || !CollectionHelper.isMutable(getNativeRef())) {
            throw new UnsupportedOperationException("collection is immutable");
        }
    }

    protected final void checkItemType(Object item) {
        // isInstance accepts subclasses of the item class; this call may also resolve and cache
        // the class.
        if (!getItemClass().isInstance(item)) {
            throw new IllegalArgumentException("item of class " + item.getClass()
                    + " cannot be stored in a collection of " + getItemClass());
        }
    }

    protected static boolean isRuntimeObject(Object object) {
        // Registration is checked by the object's runtime class.
        return object instanceof UpRuntimeObject
                || NativeObjectRegistry.getInstance().isRegistered(object.getClass());
    }

    protected static long getObjectRef(Object object) {
        return NativeObjectRegistry.getInstance().getReference(object);
    }

    public int size() {
        // The native size is narrowed to int by a plain cast.
        return hasPeer() ? (int) CollectionHelper.getCollectionSize(getNativeRef()) : 0;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
