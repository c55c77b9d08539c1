package com.valvavan.core;

import java.util.Date;
import java.util.Map;

/**
 * Map with typed getters that return a default when the key is absent or of another type.
 */
@SuppressWarnings("rawtypes")
public interface DictionaryAccessor extends Map {

    Object getAsObject(Object key, Class valueClass, Object defaultValue);

    boolean getBoolean(Object key, boolean defaultValue);

    Date getDate(Object key, Date defaultValue);

    double getDouble(Object key, double defaultValue);

    float getFloat(Object key, float defaultValue);

    int getInt(Object key, int defaultValue);

    long getLong(Object key, long defaultValue);

    String getString(Object key, String defaultValue);
}
