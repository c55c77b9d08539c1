/*
 * Exposes a natively held array as a java.util.List, reading and writing each element through
 * static native calls on the handle from getNativeRef. Writes go through add, which sends strings,
 * runtime objects and numbers to different native adders. Reads go through get, which picks a
 * native getter from the item class and wraps object refs through NativeObjectRegistry. The
 * runtimeStrings flag fixed at construction decides which string adder and getter both paths use,
 * so a wrapper needs the flag that matches how its native array holds strings. Static factories
 * create the native array first and then wrap its handle in a peer; positional inserts, removal,
 * set, indexOf and subList throw UnsupportedOperationException.
 */
package com.valvavan.core;

import com.valvavan.util.CollectionHelper;
import com.valvavan.util.NativeObjectRegistry;
import com.valvavan.util.QueryResultType;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.UpTypeMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import valvavan.core.UpHash;
import valvavan.core.UpRuntimeObject;

public class UpArray<T> extends UpTypedCollection<T> implements List<T> {
    /**
     * When true, strings are added with addRuntimeStringValue and read with getRuntimeStringAt
     * instead of the plain string calls; only the private constructor can set it, and wrapPeer
     * passes true.
     */
    private final boolean runtimeStrings;

    private static native long createObjectArray();

    private static native long createTypedArray(int type);

    private static native boolean addObjectValue(long arrayRef, long objRef);

    private static native boolean addNatValue(long arrayRef, long objRef);

    private static native boolean addStringValue(long arrayRef, String value);

    private static native boolean addRuntimeStringValue(long arrayRef, String value);

    private static native String getStringAt(long arrayRef, long index);

    private static native byte[] getHashAt(long arrayRef, long index);

    private static native long getObjectAt(long arrayRef, long index);

    private static native String getRuntimeStringAt(long arrayRef, long index);

    public UpArray(UpRuntimeObjectNativePeer peer) {
        super(peer);

        this.runtimeStrings = false;
    }

    public UpArray(UpRuntimeObjectNativePeer peer, Class<T> objectClass) {
        this(peer, objectClass, false);
    }

    private UpArray(UpRuntimeObjectNativePeer peer, Class<T> objectClass, boolean runtimeStrings) {
        super(peer, objectClass);

        this.runtimeStrings = runtimeStrings;
    }

    public void add(int location, T object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Rejects null before ensureMutable, then has checkItemType vet the value before dispatch.
     * Branch order matters: a String is tested first, then anything isRuntimeObject accepts is
     * stored by its object ref, and only then is a Number converted by toLong; any other type
     * throws UnsupportedOperationException.
     */
    public boolean add(T object) {
        if (object == null) {
            throw new IllegalArgumentException("Cannot add null values");
        }

        ensureMutable();

        checkItemType(object);
        long arrayRef = getNativeRef();
        boolean success = false;
        if (object instanceof String) {
            // the native result is ignored for strings
            if (isRuntimeStrings()) {
                addRuntimeStringValue(arrayRef, (String) object);
            } else {
                addStringValue(arrayRef, (String) object);
            }
            success = true;
        } else if (isRuntimeObject(object)) {
            success = addObjectValue(arrayRef, getObjectRef(object));
        } else if (object instanceof Number) {
            // Fractional numbers lose their fraction here, so 2.9d is stored as 2.
            success = addNatValue(arrayRef, toLong((Number) object));
        } else {
            throw new UnsupportedOperationException("cannot (yet) add value: " + object.getClass());
        }

        return success;
    }

    /**
     * Widens the integral boxes and truncates Float and Double toward zero, so -2.9 becomes -2;
     * NaN becomes 0, and doubles outside the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     * Any other Number subclass, such as BigInteger, throws.
     */
    private static long toLong(Number number) {
        long longValue;
        if (number instanceof Long) {
            longValue = (Long) number;
        } else if (number instanceof Integer) {
            longValue = ((Integer) number).longValue();
        } else if (number instanceof Short) {
            longValue = ((Short) number).longValue();
        } else if (number instanceof Byte) {
            longValue = ((Byte) number).longValue();
        } else if (number instanceof Float) {
            longValue = ((Float) number).longValue();
        } else if (number instanceof Double) {
            longValue = ((Double) number).longValue();
        } else {
            throw new UnsupportedOperationException("cannot (yet) add value: " + number.getClass());
        }

        return longValue;
    }

    public boolean addAll(int location, Collection<? extends T> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds elements one at a time in iteration order, so an exception partway through leaves the
     * earlier elements in the native array; the per-element results are not combined and true is
     * returned.
     */
    public boolean addAll(Collection<? extends T> collection) {
        for (T aCollection : collection) {
            add(aCollection);
        }
        return true;
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Null can never be stored because add rejects it, so null short-circuits to false. Otherwise
     * each index below size() is fetched through get and compared with object.equals, which makes
     * the scan linear in the array length.
     */
    public boolean contains(Object object) {
        if (object == null) {
            return false;
        }

        int n = size();
        for (int i = 0; i < n; i++) {
            if (object.equals(get(i))) {
                return true;
            }
        }

        return false;
    }

    public boolean containsAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Chooses the native getter from the item class rather than from what is stored.
     * Runtime-object classes and unlisted classes both fetch an object ref and wrap it via
     * NativeObjectRegistry, strings use the getter that matches runtimeStrings, and UpHash is
     * rebuilt from the returned bytes; without a peer the result is null.
     */
    public T get(int index) {
        Object object = null;
        if (hasPeer()) {
            if (UpRuntimeObject.class.isAssignableFrom(getItemClass())) {
                long fetch = getObjectAt(getNativeRef(), index);
                object = NativeObjectRegistry.getInstance().wrap(fetch, getItemClass());
            } else if (String.class.isAssignableFrom(getItemClass())) {
                object = (isRuntimeStrings()) ? getRuntimeStringAt(getNativeRef(), index) : getStringAt(getNativeRef(), index);
            } else if (UpHash.class.isAssignableFrom(getItemClass())) {
                byte[] fetch = getHashAt(getNativeRef(), index);
                object = new UpHash(fetch);
            } else {
                long fetch = getObjectAt(getNativeRef(), index);
                object = NativeObjectRegistry.getInstance().wrap(fetch, getItemClass());
            }
        }

        // The cast is unchecked, so a mismatch between the item class and T only shows up where
        // the caller uses the value.
        @SuppressWarnings("unchecked")
        T rval = (T) object;
        return rval;
    }

    public int indexOf(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Plain iteration and list iteration share UpArrayIterator over this array.
     */
    public Iterator<T> iterator() {
        return listIterator();
    }

    public int lastIndexOf(Object object) {
        throw new UnsupportedOperationException();
    }

    public ListIterator<T> listIterator() {
        return new UpArrayIterator<T>(this);
    }

    public ListIterator<T> listIterator(int location) {
        throw new UnsupportedOperationException();
    }

    public T remove(int location) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    public T set(int location, T object) {
        throw new UnsupportedOperationException();
    }

    public List<T> subList(int start, int end) {
        throw new UnsupportedOperationException();
    }

    public T[] toArray() {
        throw new UnsupportedOperationException();
    }

    public <T> T[] toArray(T[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps the class to a native type index through UpTypeMapper, creates a native array of that
     * type and wraps the handle; the resulting wrapper uses the plain string calls.
     */
    public static <T> UpArray<T> newTypedArray(Class<T> objectClass) {
        if (objectClass == null) {
            throw new IllegalArgumentException("itemClass cannot be by null");
        }
        final QueryResultType typeInfo = UpTypeMapper.getInstance().getTypeForClass(objectClass);

        final long handle = createTypedArray(typeInfo.getTypeIndex());
        final UpRuntimeObjectNativePeer peer = new UpRuntimeObjectNativePeer(handle);
        return new UpArray<T>(peer, objectClass);
    }

    /**
     * The native array is created without a type; objectClass goes only to the wrapper, where get
     * uses it to decide how elements are read back.
     */
    public static <T> UpArray<T> newObjectArray(Class<T> objectClass) {
        final long handle = createObjectArray();
        final UpRuntimeObjectNativePeer peer = new UpRuntimeObjectNativePeer(handle);
        return new UpArray<T>(peer, objectClass);
    }

    /**
     * Returns an existing UpArray as is without copying, null for a null list, and otherwise a new
     * typed array filled by addAll in list order.
     */
    public static <T> UpArray<T> fromList(List<T> list, Class<T> objectClass) {
        UpArray<T> array = null;
        if (list instanceof UpArray) {
            array = (UpArray<T>) list;
        } else if (list != null) {
            array = newTypedArray(objectClass);
            array.addAll(list);
        }

        return array;
    }

    /**
     * Same reuse-or-copy rule as fromList, but a copy goes into a generic-object array wrapped
     * with runtimeStrings set, so its strings are added and later read through the runtime-string
     * calls.
     */
    public static UpArray<String> fromStringList(List<String> list) {
        UpArray<String> array = null;
        if (list instanceof UpArray) {
            array = (UpArray<String>) list;
        } else if (list != null) {
            array = newGenericArray();
            array.addAll(list);
        }

        return array;
    }

    /**
     * Same steps as newTypedArray for String, so elements use the plain string calls.
     */
    public static UpArray<String> newStringArray() {
        final Class<String> stringClass = String.class;
        final QueryResultType typeInfo = UpTypeMapper.getInstance().getTypeForClass(stringClass);
        final long handle = createTypedArray(typeInfo.getTypeIndex());
        final UpRuntimeObjectNativePeer peer = new UpRuntimeObjectNativePeer(handle);
        return new UpArray<String>(peer, stringClass);
    }

    public static UpArray<String> newGenericArray() {
        final long handle = createTypedArray(QueryResultType.GenericObject.getTypeIndex());
        return wrapPeer(handle);
    }

    /**
     * Wraps an existing native handle as a String array with runtimeStrings true; no native call
     * is made here.
     */
    public static UpArray<String> wrapPeer(long peer) {
        final UpRuntimeObjectNativePeer nativePeer = new UpRuntimeObjectNativePeer(peer);
        return new UpArray<String>(nativePeer, String.class, true);
    }

    /**
     * Same reuse-or-copy rule as fromList, but with no null branch: any list that is not an
     * UpArray goes straight to addAll.
     */
    public static <T extends UpRuntimeObject> UpArray<T> fromRuntimeList(List<T> list, Class<T> objectClass) {
        UpArray<T> array;
        if (list instanceof UpArray) {
            array = (UpArray<T>) list;
        } else {
            array = newTypedArray(objectClass);
            array.addAll(list);
        }

        return array;
    }

    /**
     * Copies a native string collection into a Java list. The size from CollectionHelper is
     * narrowed to int, then each index is read with the plain string getter; UpDictionary.keySet
     * calls it on its native key array.
     */
    @Deprecated
    static List<String> readStrings(long listRef) {
        assert(listRef != 0L);
        final int n = (int) CollectionHelper.getCollectionSize(listRef);
        // todo check bounds
        final ArrayList<String> strings = new ArrayList<String>(n);
        for (int i = 0; i < n; ++i) {
            final String value = getStringAt(listRef, i);
            strings.add(value);
        }
        return strings;
    }

    private boolean isRuntimeStrings() {
        return runtimeStrings;
    }

    /**
     * Wraps the shared NULL_PEER with the given item class and allocates no native array.
     */
    public static <T> UpArray<T> newDeferredArray(Class<T> cls) {
        return new UpArray<T>(UpRuntimeObjectNativePeer.NULL_PEER, cls);
    }
}
