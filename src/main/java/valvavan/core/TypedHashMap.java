package valvavan.core;

import com.valvavan.util.Preconditions;

import java.util.Date;
import java.util.HashMap;

/**
 * HashMap whose typed reads fall back to a default when the key is missing or its value has
 * another type.
 */
public class TypedHashMap<K,V> extends HashMap<K,V> implements TypedMap<K,V> {

    @Override
    public <T> T getTyped(K key, Class<T> clazz,  T defaultValue) {
        Preconditions.checkNotNull(clazz, "clazz");
        V value = get(key);

        // isInstance is false for null, so an absent key or a null value returns defaultValue. No
        // conversion occurs: an Integer read with getLong gives the default.
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        } else {
            return defaultValue;
        }
    }

    @Override
    public long getLong(K key, long defaultValue) {
        // Note, this boxes the default value to pass it to getTyped(...).
        return getTyped(key, Long.class, defaultValue).longValue();
    }

    @Override
    public int getInt(K key, int defaultValue) {
        // See getLong(...) above for a note on boxing.
        return getTyped(key, Integer.class, defaultValue).intValue();
    }

    @Override
    public float getFloat(K key, float defaultValue) {
        // See getLong(...) above for a note on boxing.
        return getTyped(key, Float.class, defaultValue).floatValue();
    }

    @Override
    public double getDouble(K key, double defaultValue) {
        // See getLong(...) above for a note on boxing.
        return getTyped(key, Double.class, defaultValue).doubleValue();
    }

    @Override
    public boolean getBoolean(K key, boolean defaultValue) {
        // See getLong(...) above for a note on boxing.
        return getTyped(key, Boolean.class, defaultValue).booleanValue();
    }

    @Override
    public String getString(K key, String defaultValue) {
        // Returns null when the value is absent and defaultValue is null.
        return getTyped(key, String.class, defaultValue);
    }

    @Override
    public Date getDate(K key, Date defaultValue) {
        return getTyped(key, Date.class, defaultValue);
    }

}
