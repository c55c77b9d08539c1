/*
 * Presents a JSONObject as a read-only map from MetadataKey to value. Lookups use each key's
 * getValueAsString as the JSON name. The key and entry views go the other way, parsing each JSON
 * name as an integer and passing it to MetadataKey.keyForValue. Typed getters delegate to the
 * org.json opt methods with the caller's default, identifier getters build ids from stored
 * strings, and getDate parses through JsonUtils. Every mutating map method throws
 * UnsupportedOperationException, and equality and hashing both delegate to the wrapped object.
 */
package com.valvavan.unhapi.upfs.impl;

import com.valvavan.unhapi.upfs.UpFsQueryResult;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import valvavan.core.UpRuntimeException;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

public final class UpFsQueryResultJson extends UpFsQueryResult {

  /**
   * Never null after construction and never modified by this class.
   */
  private final JSONObject json;

  public UpFsQueryResultJson(JSONObject json) {
    Preconditions.checkNotNull(json);
    this.json = json;
  }

  /**
   * Returns the raw value from get only when it is an instance of clazz, which also makes the
   * unchecked cast hold. A missing key, a JSON error or a value of another class, such as an
   * Integer requested as Long.class, yields defaultValue.
   */
  @Override
  public <T> T getTyped(MetadataKey key, Class<T> clazz, T defaultValue) {
    Preconditions.checkNotNull(clazz, "clazz");
    Object result = get(key);

    if (result != null && clazz.isAssignableFrom(result.getClass())) {
      return (T) result;
    } else {
      return defaultValue;
    }
  }

  /**
   * The opt methods return the supplied default when the name is absent or its value cannot be
   * converted to the requested type.
   */
  @Override
  public long getLong(MetadataKey key, long defaultValue) {
    Preconditions.checkNotNull(key, "key");
    return json.optLong(key.getValueAsString(), defaultValue);
  }

  @Override
  public int getInt(MetadataKey key, int defaultValue) {
    Preconditions.checkNotNull(key, "key");
    return json.optInt(key.getValueAsString(), defaultValue);
  }

  /**
   * The lookup runs at double precision, with the default widened. The result is then narrowed, so
   * digits beyond float precision are lost.
   */
  @Override
  public float getFloat(MetadataKey key, float defaultValue) {
    Preconditions.checkNotNull(key, "key");
    return (float) json.optDouble(key.getValueAsString(), defaultValue);
  }

  @Override
  public double getDouble(MetadataKey key, double defaultValue) {
    Preconditions.checkNotNull(key, "key");
    return json.optDouble(key.getValueAsString(), defaultValue);
  }

  @Override
  public boolean getBoolean(MetadataKey key, boolean defaultValue) {
    Preconditions.checkNotNull(key, "key");
    return json.optBoolean(key.getValueAsString(), defaultValue);
  }

  /**
   * Values that are not strings come back in their string form. The null default used by the id
   * getters below makes a missing name return null.
   */
  @Override
  public String getString(MetadataKey key, String defaultValue) {
    Preconditions.checkNotNull(key, "key");
    return json.optString(key.getValueAsString(), defaultValue);
  }

  /**
   * VIEW_ID absent gives null; otherwise the stored string goes to ViewId.fromString. The
   * document, revision and branch getters follow the same pattern with their own keys.
   */
  @Override
  public ViewId getViewId() {
    String str = getString(MetadataKey.VIEW_ID, (String) null);
    if (str != null) {
      return ViewId.fromString(str);
    }

    return null;
  }

  @Override
  public DocumentId getDocumentId() {
    String str = getString(MetadataKey.DOC_ID, (String) null);
    if (str != null) {
      return DocumentId.fromString(str);
    }

    return null;
  }

  @Override
  public RevisionId getRevisionId() {
    String str = getString(MetadataKey.REV_ID, (String) null);
    if (str != null) {
      return RevisionId.fromString(str);
    }

    return null;
  }

  @Override
  public BranchId getBranchId() {
    String str = getString(MetadataKey.BRANCH_ID, (String) null);
    if (str != null) {
      return BranchId.fromString(str);
    }

    return null;
  }

  /**
   * The key is first checked by the inherited checkDateKey. A missing name yields a null string,
   * which parseDate turns into null and then defaultValue. A present but malformed string makes
   * parseDate throw instead of falling back.
   */
  @Override
  public Date getDate(MetadataKey key, Date defaultValue) {
    checkDateKey(key);

    String dateString = json.optString(key.getValueAsString(), null);
    Date date = JsonUtils.parseDate(dateString);

    return date == null ? defaultValue : date;
  }

  /**
   * Counts the top-level JSON names.
   */
  @Override
  public int size() {
    return json.length();
  }

  @Override
  public boolean isEmpty() {
    return json.length() == 0;
  }

  /**
   * Any argument that is not a MetadataKey, including null, reports false rather than throwing.
   */
  @Override
  public boolean containsKey(final Object key) {
    if (key instanceof MetadataKey) {
      MetadataKey k = (MetadataKey) key;
      return json.has(k.getValueAsString());
    } else {
      return false;
    }
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * json.get throws JSONException for a missing name. That exception is logged and turned into
   * null, so absent keys and non-MetadataKey arguments both return null.
   */
  @Override
  public Object get(Object key) {
    if (key instanceof MetadataKey) {
      MetadataKey k = (MetadataKey) key;

      try {
        return json.get(k.getValueAsString());
      } catch (JSONException e) {
        UpLog.logWarn(this, "cannot get value for key: " + key, e);
      }
    }

    return null;
  }

  @Override
  public Object put(MetadataKey key, Object value) {
    throw new UnsupportedOperationException("result set is immutable");
  }

  @Override
  public Object remove(Object key) {
    throw new UnsupportedOperationException("result set is immutable");
  }

  @Override
  public void putAll(Map<? extends MetadataKey, ? extends Object> m) {
    throw new UnsupportedOperationException("result set is immutable");
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException("result set is immutable");
  }

  /**
   * Every JSON name must be a decimal integer, or Integer.parseInt throws NumberFormatException.
   * The key object comes from keyForValue for that number.
   */
  @Override
  public Set<MetadataKey> keySet() {
    Set<MetadataKey> result = new HashSet<MetadataKey>(json.length());

    final Iterator it = json.keys();

    while (it.hasNext()) {
      Object key = it.next();

      if (key instanceof String) {
        String keyString = (String) key;
        int keyValue = Integer.parseInt(keyString);

        result.add(MetadataKey.keyForValue(keyValue));
      } else {
        // must never happen
        throw new UpRuntimeException("Deteced key which is not a string: " + key);
      }
    }

    return result;
  }

  /**
   * Follows the iteration order of json.keys, and unlike keySet does not parse names as integers.
   * A name whose value cannot be fetched is logged and skipped.
   */
  @Override
  public Collection<Object> values() {
    // Values are collected into a list, so equal values under different keys each appear once
    // per key.
    Collection<Object> result = new ArrayList<Object>(json.length());

    final Iterator it = json.keys();

    while (it.hasNext()) {
      Object keyObject = it.next();

      if (keyObject instanceof String) {
        String key = (String) keyObject;

        try {
          Object value = json.get(key);
          result.add(value);
        } catch (JSONException e) {
          UpLog.logWarn(this, "cannot get value for key: " + key, e);
        }

      } else {
        // must never happen
        throw new UpRuntimeException("Deteced key which is not a string: " + keyObject);
      }
    }

    return result;
  }

  /**
   * Names are parsed into keys as in keySet. Each pair becomes a SimpleEntry, so setValue on an
   * entry changes only that entry and never the JSON.
   */
  @Override
  public Set<Map.Entry<MetadataKey, Object>> entrySet() {
    Set<Map.Entry<MetadataKey, Object>> result = new HashSet<Map.Entry<MetadataKey, Object>>(json.length());

    final Iterator it = json.keys();

    while (it.hasNext()) {
      Object keyObject = it.next();

      if (keyObject instanceof String) {
        String keyString = (String) keyObject;

        MetadataKey key = MetadataKey.keyForValue(Integer.parseInt(keyString));

        try {
          Object value = json.get(keyString);

          result.add(
              new AbstractMap.SimpleEntry<MetadataKey, Object>(key, value)
          );
        } catch (JSONException e) {
          UpLog.logWarn(this, "cannot get value for key: " + keyString, e);
        }

      } else {
        // must never happen
        throw new UpRuntimeException("Deteced key which is not a string: " + keyObject);
      }
    }

    return result;
  }

  /**
   * hashCode and equals both delegate to the wrapped JSONObject, so they agree with each other
   * under whatever equality JSONObject defines.
   */
  @Override
  public int hashCode() {
    return json.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof UpFsQueryResultJson) {
      UpFsQueryResultJson that = (UpFsQueryResultJson) o;

      return json.equals(that.json);
    }

    return false;
  }

}
