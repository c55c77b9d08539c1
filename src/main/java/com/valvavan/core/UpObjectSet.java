/*
 * Exposes a native set as a java.util.Set, storing Long values natively as signed 64-bit numbers
 * and runtime objects by their native ref. add and remove both reject null and call ensureMutable
 * before the value's class chooses a native call, and unsupported classes throw
 * UpRuntimeException. Iteration asks the native side for an array of the elements and walks it
 * through an UpArray wrapper with the same item class. contains, containsAll, clear, retainAll and
 * toArray throw UnsupportedOperationException.
 */
package com.valvavan.core;

import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import valvavan.core.UpRuntimeException;

public class UpObjectSet<T> extends UpTypedCollection<T> implements Set<T> {

    private static native long create();

    private static native boolean addObjectValue(long setRef, long value);

    private static native boolean addSigned64Value(long setRef, long value);

    private static native boolean removeObjectValue(long setRef, long value);

    private static native long getAsArray(long setRef);

    public UpObjectSet(UpRuntimeObjectNativePeer peer) {
        super(peer);
    }

    public UpObjectSet(UpRuntimeObjectNativePeer peer, Class<T> objectClass) {
        super(peer, objectClass);
    }

    /**
     * Allocates a fresh native set with create() and sets its item class.
     */
    public UpObjectSet(Class<T> type) {
        super(new UpRuntimeObjectNativePeer(create()), type);
    }

    public boolean add(T object) {
        if (object == null) {
            throw new IllegalArgumentException("Cannot add null values");
        }

        ensureMutable();

        boolean added = false;

        checkItemType(object);
        long setRef = getNativeRef();

        // Only Long takes the numeric path; an Integer that is not a runtime object throws
        // UpRuntimeException.
        if (object instanceof Long) {
            added = addSigned64Value(setRef, (Long) object);
        } else if (isRuntimeObject(object)) {
            added = addObjectValue(setRef, getObjectRef(object));
        } else {
            throw new UpRuntimeException("UpObjectSet does not yet support class: " + object.getClass());
        }

        return added;
    }

    /**
     * Results are ORed, so this returns true if any add reported true; a null element throws from
     * add after the earlier elements are stored.
     */
    public boolean addAll(Collection<? extends T> collection) {
        if (collection == null) {
            throw new IllegalArgumentException("cannot add null collections");
        }

        boolean added = false;
        for (T object : collection) {
            added |= add(object);
        }

        return added;
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public boolean contains(Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * A zero array ref yields an empty iterator; otherwise iteration walks the native array
     * returned by getAsArray, wrapped as an UpArray of the item class.
     */
    public Iterator<T> iterator() {
        final long arrayRef = getAsArray(getNativeRef());
        return arrayRef != 0L
                ? new UpArray<>(new UpRuntimeObjectNativePeer(arrayRef), getItemClass()).iterator()
                : Collections.<T>emptySet().iterator();
    }

    /**
     * Unlike add, Long values are not accepted here and throw UpRuntimeException.
     */
    public boolean remove(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Cannot remove null values");
        }

        ensureMutable();

        boolean removed = false;

        long setRef = getNativeRef();
        if (isRuntimeObject(object)) {
            removed = removeObjectValue(setRef, getObjectRef(object));
        } else {
            throw new UpRuntimeException("UpObjectSet does not yet support class: " + object.getClass());
        }

        return removed;
    }

    /**
     * Uses the same ORed accumulation as addAll, so any Long element throws from remove after the
     * earlier removals have taken effect.
     */
    public boolean removeAll(Collection<?> collection) {
        if (collection == null) {
            throw new IllegalArgumentException("cannot add null collections");
        }

        boolean removed = false;
        for (Object object : collection) {
            removed |= remove(object);
        }

        return removed;
    }

    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("hiding")
    public <T> T[] toArray(T[] array) {
        throw new UnsupportedOperationException();
    }
}
