/*
 * Map whose getters take a default value; TypedHashMap returns the stored value only when it is an
 * instance of the requested type, and otherwise returns the default.
 */
package valvavan.core;

import java.util.Date;
import java.util.Map;

public interface TypedMap<K,V> extends Map<K,V> {

    <T> T getTyped(K key, Class<T> clazz,  T defaultValue);

    long getLong(K key, long defaultValue);

    int getInt(K key, int defaultValue);

    float getFloat(K key, float defaultValue);

    double getDouble(K key, double defaultValue);

    boolean getBoolean(K key, boolean defaultValue);

    String getString(K key, String defaultValue);

    Date getDate(K key, Date defaultValue);

}
