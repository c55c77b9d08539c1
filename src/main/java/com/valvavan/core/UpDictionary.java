/*
 * Exposes a native dictionary with String keys as a Java map, keeping values in the native store
 * and reading them back either as registry-wrapped objects or through typed native getters.
 * putValue is the single write path: it checks mutability and the item type, picks a native setter
 * from the value's runtime class, and turns nested maps and lists into native dictionaries and
 * arrays before storing them. Reads come in three families: the *Or methods call typed native
 * getters and pass the default down, the require* and *OrDefault methods fetch through get and
 * convert with ValueConverter, and the DictionaryAccessor overrides cast the key to String and
 * delegate to these methods. fromJson, createPeer and toImmutable throw UpRuntimeException when
 * native creation returns zero.
 */
package com.valvavan.core;

import com.valvavan.util.CollectionHelper;
import com.valvavan.util.NativeObjectRegistry;
import com.valvavan.util.QueryResultType;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.UpTypeMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.valvavan.core.DictionaryAccessor;
import valvavan.core.UpHash;
import valvavan.core.UpRuntimeException;
import valvavan.core.UpRuntimeObject;
import com.valvavan.core.ValueConverter;

public final class UpDictionary<T> extends UpTypedCollection<T> implements DictionaryAccessor {

    /**
     * Each override casts the key to String, so a key that is not a String throws
     * ClassCastException before any native call.
     */
    @Override
    public Object getAsObject(Object key, Class valueClass, Object defaultValue) {
        return getTyped((String)key, valueClass, defaultValue);
    }

    @Override
    public boolean getBoolean(Object key, boolean defaultValue) {
        return getBooleanOr((String)key, defaultValue);
    }

    @Override
    public Date getDate(Object key, Date defaultValue) {
        return getDateOr((String)key, defaultValue);
    }

    @Override
    public double getDouble(Object key, double defaultValue) {
        return getDoubleOr((String)key, defaultValue);
    }

    @Override
    public float getFloat(Object key, float defaultValue) {
        return getFloatOr((String)key, defaultValue);
    }

    @Override
    public int getInt(Object key, int defaultValue) {
        return getIntOr((String)key, defaultValue);
    }

    @Override
    public long getLong(Object key, long defaultValue) {
        return getLongOr((String)key, defaultValue);
    }

    @Override
    public String getString(Object key, String defaultValue) {
        return getStringOr((String)key, defaultValue);
    }

    /**
     * Goes through putValue with an unchecked cast to T, so the returned object is the value just
     * stored, not a previous mapping.
     */
    @Override
    public Object put(Object key, Object value) {
        return putValue((String)key, (T)value);
    }

    private static native long createWithJsonString(String json);

    private static native void clear(long dictRef);

    private static native boolean containsKey(long dictRef, String key);

    private static native long getObjectValue(long dictRef, String key);

    private static native boolean putObjectValue(long dictRef, String key, long value);

    private static native boolean putStringValue(long dictRef, String key, String value);

    private static native boolean putLongValue(long dictRef, String key, long value);

    private static native boolean putDoubleValue(long dictRef, String key, double value);

    private static native boolean putDateValue(long dictRef, String key, long value);

    private static native boolean putHashValue(long dictRef, String key, byte[] value);

    private static native long getLongValue(long dictRef, String key, long defaultValue);

    private static native double getDoubleValue(long dictRef, String key, double defaultValue);

    private static native double getDateAsSeconds(long dictRef, String key, double defaultValue);

    private static native int getBooleanValue(long dictRef, String key, int defaultValue);

    private static native String getStringValue(long dictRef, String key, String defaultValue);

    private static native boolean remove(long dictRef, String key);

    private static native long getKeySetArray(long dictRef);

    private static native long createMutableOfTypeIndex(int typeIndex);

    private static native String toJsonString(long dictRef, boolean force);

    /**
     * A shared instance backed by NULL_PEER rather than by a native dictionary.
     */
    public static final UpDictionary<Object> nullDictionary =
            new UpDictionary<>(UpRuntimeObjectNativePeer.NULL_PEER, Object.class);

    public UpDictionary(UpRuntimeObjectNativePeer peer) {
        super(peer);
    }

    /**
     * A null objectClass is mapped to UpRuntimeObject in createPeer, which throws UpRuntimeException if
     * the native create fails.
     */
    public UpDictionary(Class<T> objectClass) {
        super(new UpRuntimeObjectNativePeer(createPeer(objectClass)), objectClass);
    }

    /**
     * A zero handle from the native parser means the JSON was not accepted, and the message
     * includes the input string.
     */
    public static UpDictionary<Object> fromJson(String json) {
        final long handle = createWithJsonString(json);
        if (handle == 0) {
            throw new UpRuntimeException("cannot create dictionary with json string: " + json);
        }
        final UpRuntimeObjectNativePeer peer = new UpRuntimeObjectNativePeer(handle);
        return new UpDictionary<>(peer, Object.class);
    }

    public String toJson() {
        return toJsonString(getNativeRef(), true);
    }

    private UpDictionary(UpRuntimeObjectNativePeer peer, Class<T> itemClass) {
        super(peer, itemClass);
    }

    /**
     * Returns an existing UpDictionary as is, null for a null map, and otherwise a copy made by
     * copyFromMap, which requires a non-null objectClass.
     */
    @SuppressWarnings("unchecked")
    public static <T> UpDictionary<T> fromMap(Map<String, T> map, Class<T> objectClass) {
        return map instanceof UpDictionary
                ? (UpDictionary<T>)map
                : (map == null ? null : copyFromMap(map, objectClass));
    }
    
    /**
     * A zero ref yields an immutable empty map from Collections instead of a wrapper, so the
     * result is never null; wrapOrNull returns null in that case instead.
     */
    public static <T> Map<String, T> wrap(long dictRef, Class<T> objectClass) {
        return (dictRef != 0L)
                ? new UpDictionary<>(new UpRuntimeObjectNativePeer(dictRef), objectClass)
                : Collections.<String, T>emptyMap();
    }

    public static <T> UpDictionary<T> wrapOrNull(long dictRef, Class<T> objectClass) {
        return (dictRef != 0L)
                ? new UpDictionary<>(new UpRuntimeObjectNativePeer(dictRef), objectClass)
                : null;
    }

    public void clear() {
        ensureMutable();
        clear(getNativeRef());
    }

    /**
     * Returns false with no native call when there is no peer or the key is not a String.
     */
    public boolean containsKey(Object key) {
        return hasPeer() && (key instanceof String) && containsKey(getNativeRef(), (String) key);
    }

    public boolean containsValue(Object object) {
        throw new UnsupportedOperationException();
    }

    public Set<Entry<String, T>> entrySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Every value is wrapped through NativeObjectRegistry as the item class; a zero native ref means
     * absent and returns null.
     */
    public T get(Object key) {
        Object rval = null;
        if (hasPeer() && (key instanceof String)) {
            long objectRef = getObjectValue(getNativeRef(), (String) key);
            if (objectRef != 0) {
                rval = NativeObjectRegistry.getInstance().wrap(objectRef, getItemClass());
            }
        }

        @SuppressWarnings("unchecked")
        final T casted = (T)rval;
        return casted;
    }

    /**
     * The value comes from get, so it is whatever the registry wraps for the item class. A missing
     * key gives null, which fails isInstance and yields defaultValue, and the unchecked cast to V
     * only runs after isInstance passes.
     */
    public <V> V getTyped(String key, Class<V> objectClass, V defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        if (objectClass == null) { throw new IllegalArgumentException("objectClass cannot be null"); }

        T value = get(key);
        return objectClass.isInstance(value) ? (V)value : defaultValue;
    }

    /**
     * Reads the native key array through UpArray.readStrings and copies it into a new HashSet, so
     * changing the returned set does not touch the dictionary; without a peer the immutable empty
     * set is returned.
     */
    public Set<String> keySet() {
        Set<String> rval = Collections.emptySet();
        if (hasPeer()) {
            final List<String> list = UpArray.readStrings(getKeySetArray(getNativeRef()));
            rval = new HashSet<>(list);
        }
        return rval;
    }

    /**
     * Rejects null values before ensureMutable, and runs checkItemType on the original value
     * before any conversion. Branch order decides how a value is stored: Integer, Long and Boolean
     * (as 1 or 0) become native longs, Float widens to double so 1.1f is stored as
     * 1.100000023841858, Date is stored as its getTime milliseconds, and UpHash as the bytes from
     * UpHashAccess. Native results are ignored and the given value is returned; a type that
     * matches no branch throws IllegalArgumentException.
     */
    public T putValue(String key, T value) {
        if (value == null) {
            throw new IllegalArgumentException("cannot put null value to key:" + key);
        }
        ensureMutable();

        checkItemType(value);
        long dictRef = getNativeRef();

        if (value instanceof String) {
            putStringValue(dictRef, key, (String) value);
        } else if (value instanceof Integer) {
            putLongValue(dictRef, key, ((Integer) value).longValue());
        } else if (value instanceof java.lang.Long) {
            putLongValue(dictRef, key, (Long) value);
        } else if (value instanceof Double) {
            putDoubleValue(dictRef, key, ((Double)value).doubleValue());
        } else if (value instanceof Float) {
            putDoubleValue(dictRef, key, ((Float)value).doubleValue());
        } else if (value instanceof Boolean) {
            putLongValue(dictRef, key, ((Boolean) value ? 1L : 0L));
        } else if (value instanceof Date) {
            putDateValue(dictRef, key, ((Date) value).getTime());
        } else if (value instanceof UpHash) {
            putHashValue(dictRef, key, UpHashAccess.getInstance().encode((UpHash) value));
        } else if (isRuntimeObject(value)) {
            putObjectValue(dictRef, key, getObjectRef(value));
        } else if (value instanceof Map) {
            // A nested map is copied into a new Object dictionary, which is stored by calling
            // putValue again, so later changes to the source map do not reach the stored copy.
            final UpDictionary<Object> map = copyFromMap((Map<String, Object>) value, Object.class);
            putValue(key, (T) map);
        } else if (value instanceof List) {
            // fromList returns an existing UpArray unchanged but copies any other list into a new
            // Object-typed native array before the second putValue call.
            final List<Object> array = UpArray.fromList((List) value, Object.class);
            putValue(key, (T) array);
        } else {
            throw new IllegalArgumentException("cannot put value: " + value + ", to dictionary of type: " + getItemClass());
        }

        return value;
    }

    /**
     * Builds a new mutable dictionary through the public constructor and copies entries in the
     * map's iteration order. A null value throws partway through, and the partly filled dictionary
     * is not returned.
     */
    private static <T> UpDictionary<T> copyFromMap(Map<String, T> map, Class<T> objectClass) {
        if (objectClass == null) {
            throw new IllegalArgumentException("item class cannot be null");
        }
        final UpDictionary<T> dict = new UpDictionary<>(objectClass);

        for (Map.Entry<String, T> entry: map.entrySet()) {
            String key = entry.getKey();
            T value = entry.getValue();

            // null values cannot be stored
            if (value == null) {
                throw new IllegalArgumentException("map' value for is null for a key: " + key + ", map: " + map);
            }
            dict.putValue(key, value);
        }

        return dict;
    }

    /**
     * Takes a raw Map: each key is cast to String and each value to T unchecked, so a non-String
     * key throws ClassCastException and a null value is rejected by putValue; entries put before
     * the failing one stay stored.
     */
    public void putAll(Map map) {
        for (Object object : map.keySet()) {
            String key = (String) object;
            putValue(key, (T) map.get(key));
        }
    }

    /**
     * Checks mutability before validating the key, then removes the key natively and discards the
     * native success flag.
     */
    public T remove(Object key) {
        // TODO: should return previous value
        ensureMutable();

        if (!(key instanceof String)) {
            throw new IllegalArgumentException("key has to be string. Key:" + key);
        }
        remove(getNativeRef(), (String)key);
        return null;
    }

    public Collection<T> values() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads straight from the native store: the native getter receives defaultValue and decides
     * when to return it, with no conversion on the Java side.
     */
    public long getLongOr(String key, long defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }

        return getLongValue(this.getNativeRef(), key, defaultValue);
    }

    /**
     * Unlike getLongOr, this goes through get and the registry wrapper and leaves conversion, and
     * any failure on a missing key, to ValueConverter.toLong.
     */
    public long requireLong(String key) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toLong(obj);
    }

    /**
     * The wrapped value and the default both go to ValueConverter.toLongOr, which picks the
     * result.
     */
    public long getLongOrDefault(String key, long defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }

        final Object obj = get(key);
        return ValueConverter.toLongOr(obj, defaultValue);
    }

    /**
     * Reads a native long, narrows it, and returns defaultValue when the value does not fit in an
     * int. For example 3000000000 casts to -1294967296, which differs from the long, so the
     * default is returned; the default itself reaches the native getter widened to long.
     */
    public int getIntOr(String key, int defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }

        final long lval = getLongValue(this.getNativeRef(), key, defaultValue);
        final int ival = (int)lval;

        return ival == lval ? ival : defaultValue;
    }

    public int requireInt(String key) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toInt(obj);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toIntOr(obj, defaultValue);
    }


    /**
     * Reads a native double and keeps it only when it lies strictly inside (-Float.MAX_VALUE,
     * Float.MAX_VALUE). So 1e39, either infinity, exactly Float.MAX_VALUE, and NaN, for which
     * every comparison is false, all return defaultValue.
     */
    public float getFloatOr(String key, float defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }

        final double dval = getDoubleValue(this.getNativeRef(), key, defaultValue);

        final float fval = (float)dval;
        return dval > -Float.MAX_VALUE && dval < Float.MAX_VALUE ? fval : defaultValue;
    }

    public float requireFloat(String key) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toFloat(obj);
    }

    public float getFloatOrDefault(String key, float defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toFloatOr(obj, defaultValue);
    }

    public double getDoubleOr(String key, double defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        return getDoubleValue(this.getNativeRef(), key, defaultValue);
    }

    /**
     * Like the other require* methods, this converts the registry-wrapped value from get instead
     * of calling a typed native getter.
     */
    public double requireDouble(String key) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toDouble(obj);
    }

    public double getDoubleOrDefault(String key, double defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toDoubleOr(obj, defaultValue);
    }

    /**
     * The native getter returns the date as a double number of seconds, whereas getDateOr returns
     * a wrapped Date object.
     */
    public double getDateSecondsOr(String key, double defaultValue) {
        return getDateAsSeconds(this.getNativeRef(), key, defaultValue);
    }

    /**
     * Goes through getTyped, so a null key throws there, and any stored value that is not a Date
     * yields defaultValue.
     */
    public Date getDateOr(String key, Date defaultValue) {
        return getTyped(key, Date.class, defaultValue);
    }



    public String getStringOr(String key, String defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        return getStringValue(this.getNativeRef(), key, defaultValue);
    }

    public String requireString(String key) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toStringValue(obj);
    }

    /**
     * Only a value that get returns as a String is used; anything else, including a missing key,
     * yields defaultValue.
     */
    public String getStringOrDefault(String key, String defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return obj instanceof String ? (String)obj : defaultValue;
    }

    /**
     * The default is passed to native code as 1 or 0 and any non-zero result means true, which
     * matches putValue storing Boolean as 1 or 0.
     */
    public boolean getBooleanOr(String key, boolean defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }

        final int ival = getBooleanValue(this.getNativeRef(), key, defaultValue ? 1 : 0);

        return ival != 0;
    }

    public boolean requireBoolean(String key) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toBoolean(obj);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        if (key == null) { throw new IllegalArgumentException("key cannot be null"); }
        final Object obj = get(key);
        return ValueConverter.toBooleanOr(obj, defaultValue);
    }

    /**
     * Asks CollectionHelper for an immutable native counterpart and wraps it with the same item
     * class; a zero ref throws UpRuntimeException.
     */
    public UpDictionary<T> toImmutable() {
        final long immutableRef = CollectionHelper.makeImmutable(getNativeRef());
        if (immutableRef == 0L) {
            throw new UpRuntimeException("cannto create immutable dictionary of: " + this);
        }
        return new UpDictionary<>(new UpRuntimeObjectNativePeer(immutableRef), getItemClass());
    }

    /**
     * A null class falls back to UpRuntimeObject, and a zero native ref throws UpRuntimeException.
     */
    private static <T> long createPeer(Class<T> objectClass) {
        if (objectClass == null) {
            objectClass = (Class<T>) UpRuntimeObject.class;
        }
        final QueryResultType typeInfo = UpTypeMapper.getInstance().getTypeForClass(objectClass);
        final long dictRef = createMutableOfTypeIndex(typeInfo.getTypeIndex());
        if (dictRef == 0) {
            throw new UpRuntimeException("cannot create dictionary from type: " + objectClass + ", typeInfo: " + typeInfo);
        }
        return dictRef;
    }

    /**
     * The builder starts on a fresh mutable dictionary made through createPeer, so a failed native
     * creation throws here rather than during building.
     */
    public static <T> DictionaryBuilder<T> builder(Class<T> objectClass) {
        return new DictionaryBuilder<T>(new UpDictionary<T>(objectClass));
    }
}
