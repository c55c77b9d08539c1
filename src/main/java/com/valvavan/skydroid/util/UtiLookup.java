/*
 * Maps between UTIs, MIME types, file extensions and type categories using four raw JSON resources
 * that the singleton's constructor reads. setAppContext must run before the first getInstance
 * call, because the constructor reads those resources through that context. The system, standard
 * and nonstandard tables are searched in that order. Each table is merged into a
 * MIME-to-extension-to-UTI index only when a lookup misses and that table's flag is still unset.
 * UtiType objects are built on demand and cached by name, and getTypeCategory caches categories by
 * type as it walks the conformance graph.
 */
package com.valvavan.skydroid.util;

import static com.valvavan.util.Preconditions.checkNotNull;

import android.content.Context;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valvavan.fodos.TypeCategory;

public final class UtiLookup {
  /**
   * Static because it must be set before the singleton exists; every resource read in the
   * constructor goes through getContext.
   */
  private static Context appContext;

  /**
   * Holds parsed types. A name found in none of the three tables is stored as a UtiType with a
   * null uti, which marks it as already looked up.
   */
  private Map<String, UtiType> typesByName;
  /**
   * Seeded with one entry per element of the categories array, mapping each category UTI to its
   * own TypeCategory.
   */
  private Map<UtiType, TypeCategory> categoryByType;

  /**
   * The outer key is a content type, and the inner map goes from extension to UTI; registerTypes
   * fills it.
   */
  private Map<String, Map<String, String>> utisByMimeAndExtension;

  private JSONArray categories;
  private JSONObject systemUti;
  private JSONObject standardUti;
  private JSONObject nonstandardUti;

  /**
   * Each flag is set after its table has been merged, so later lookups skip loading that table
   * again.
   */
  private boolean loadedSystem = false;
  private boolean loadedStandard = false;
  private boolean loadedNonstandard = false;

  /**
   * If any resource fails to parse, the exception is logged and the fields not yet assigned stay
   * null.
   */
  private UtiLookup() {
    try {
      categories = new JSONArray(readRawResource(R.raw.categories));

      systemUti = new JSONObject(readRawResource(R.raw.system_uti));
      standardUti = new JSONObject(readRawResource(R.raw.standard_uti));
      nonstandardUti = new JSONObject(readRawResource(R.raw.nonstandard_uti));

      typesByName = new ConcurrentHashMap<String, UtiType>();
      categoryByType = new ConcurrentHashMap<UtiType, TypeCategory>();

      utisByMimeAndExtension = new ConcurrentHashMap<String, Map<String, String>>();

      for (int i = 0; i < categories.length(); i++) {
        String category = categories.getString(i);
        categoryByType.put(new UtiType(category),
          TypeCategory.fromUtiString(category));
      }
    } catch (JSONException e) {
      UpLog.logDebug("Exception loading UTI JSON objects in UtiLookupService initialization", e);
    }
  }

  public static void setAppContext(Context appContext) {
    checkNotNull(appContext);
    UtiLookup.appContext = appContext;
  }

  private static Context getContext() {
    checkNotNull(appContext);
    return appContext;
  }

  public static UtiLookup getInstance() {
    return UtiLookupSingletonHolder.INSTANCE;
  }

  /**
   * The nested holder class is initialized on the first getInstance call, and class initialization
   * creates INSTANCE once.
   */
  private static class UtiLookupSingletonHolder {
    public static final UtiLookup INSTANCE = new UtiLookup();
  }

  /**
   * Joins the resource's lines with the line breaks dropped. On an IOException it logs and returns
   * null.
   */
  private static String readRawResource(int resid) {
    BufferedReader bufferedReader = new BufferedReader(
      new InputStreamReader(getContext().getResources().openRawResource(resid)));
    StringBuffer buffer = new StringBuffer();
    try {
      for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
        buffer.append(line);
      }
      bufferedReader.close();
      return buffer.toString();
    } catch (IOException e) {
      UpLog.logDebug("Exception reading UTI JSON resource files", e);
    }
    return null;
  }

  /**
   * Walks up the conforms_to graph breadth-first. The first type that equals an entry of the
   * categories array gives the category, which is cached for that type, and a parent already in
   * categoryByType returns its cached category at once. Example: if public.jpeg conforms to
   * public.image and public.image is in the array, the second pass of the loop returns that
   * category. A null or unknown UTI, or a walk that reaches no category, gives null.
   */
  public TypeCategory getTypeCategory(String uti) {
    if (uti == null) {
      return null;
    }

    UtiType utiType = getUtiType(uti);

    if (utiType == null) {
      return null;
    }

    List<UtiType> types = new ArrayList<UtiType>();

    try {
      types.add(utiType);
      while (!types.isEmpty()) {
        UtiType type = types.remove(0);
        for (int i = 0; i < categories.length(); i++) {
          if (type.getUti().equals(categories.getString(i))) {
            TypeCategory category = TypeCategory.fromUtiString(type.getUti());
            categoryByType.put(type, category);
            return category;
          }
        }
        List<String> conformsTo = type.getConformsTo();
        for (int i = 0; i < conformsTo.size(); i++) {
          UtiType parentType = getUtiType(conformsTo.get(i));
          if (parentType == null) {
            continue;
          }
          if (categoryByType.containsKey(parentType)) {
            return categoryByType.get(parentType);
          }
          types.add(parentType);
        }
      }
    } catch (JSONException e) {
      UpLog.logDebug("Exception while walking UTI JSON files", e);
    }

    return null;
  }

  public List<String> getContentTypes(String uti) {
    if (uti == null) {
      return new ArrayList<String>();
    }

    UtiType utiType = getUtiType(uti);
    if (utiType == null) {
      return new ArrayList<String>();
    }

    return utiType.getContentTypes();
  }

  public List<String> getExtensions(String uti) {
    UtiType utiType = getUtiType(uti);
    if (utiType == null) {
      return new ArrayList<String>();
    }

    return utiType.getExtensions();
  }

  /**
   * Lower-cases the MIME type and checks the index, then loads the system, standard and
   * nonstandard tables one at a time until the type appears. It returns a new list of the
   * extensions registered for that type, or null once all three tables are loaded without a match.
   * Types already indexed through getUtiType are answered without loading any table.
   */
  public List<String> getExtensionsForMime(String mimeType) {
    checkNotNull(mimeType);
    mimeType = mimeType.toLowerCase();
    if (utisByMimeAndExtension.containsKey(mimeType)) {
      return Lists.newArrayList(utisByMimeAndExtension.get(mimeType).keySet());
    }
    if (!loadedSystem) {
      loadTypes(systemUti);
      loadedSystem = true;
      if (utisByMimeAndExtension.containsKey(mimeType)) {
        return Lists.newArrayList(utisByMimeAndExtension.get(mimeType).keySet());
      }
    }
    if (!loadedStandard) {
      loadTypes(standardUti);
      loadedStandard = true;
      if (utisByMimeAndExtension.containsKey(mimeType)) {
        return Lists.newArrayList(utisByMimeAndExtension.get(mimeType).keySet());
      }
    }
    if (!loadedNonstandard) {
      loadTypes(nonstandardUti);
      loadedNonstandard = true;
      if (utisByMimeAndExtension.containsKey(mimeType)) {
        return Lists.newArrayList(utisByMimeAndExtension.get(mimeType).keySet());
      }
    }
    return null;
  }

  /**
   * Uses the same staged loading as getExtensionsForMime, but returns the UTI for the extension
   * under that MIME type. Once the MIME type is present, a missing extension returns null at once,
   * without loading later tables or logging.
   */
  public String getUti(String mimeType, String extension) {
    checkNotNull(extension);
    extension = extension.toLowerCase();
    if ((mimeType == null) || "".equals(mimeType)) {
      //mimeType not required in this case,
      //we just find the first extension match for
      //a given file extension
      return getUtiForExtension(extension);
    }
    mimeType = mimeType.toLowerCase();
    if (utisByMimeAndExtension.containsKey(mimeType)) {
      return utisByMimeAndExtension.get(mimeType).get(extension);
    }
    if (!loadedSystem) {
      loadTypes(systemUti);
      loadedSystem = true;
      if (utisByMimeAndExtension.containsKey(mimeType)) {
        return utisByMimeAndExtension.get(mimeType).get(extension);
      }
    }
    if (!loadedStandard) {
      loadTypes(standardUti);
      loadedStandard = true;
      if (utisByMimeAndExtension.containsKey(mimeType)) {
        return utisByMimeAndExtension.get(mimeType).get(extension);
      }
    }
    if (!loadedNonstandard) {
      loadTypes(nonstandardUti);
      loadedNonstandard = true;
      if (utisByMimeAndExtension.containsKey(mimeType)) {
        return utisByMimeAndExtension.get(mimeType).get(extension);
      }
    }
    UpLog.logWarn("MIME type " + mimeType + " and Extension " + extension
      + " not found in UTI table.");
    return null;
  }

  /**
   * A JSONException on one entry is logged, and the remaining entries still load.
   */
  private void loadTypes(JSONObject utis) {
    JSONArray names = utis.names();
    for (int i = 0; i < names.length(); i++) {
      try {
        String name = names.getString(i);
        JSONObject obj = utis.getJSONObject(name);
        registerTypes(name, obj);
      } catch (JSONException e) {
        UpLog.logDebug("Exception while looking up mime types in UTI JSON files", e);
      }
    }
  }

  /**
   * Maps uti under every extension of every content type in the object. Example: content_types
   * [text/plain] with extensions [txt, text] puts txt and text under text/plain. A pair already
   * mapped to another UTI logs a conflict and is then overwritten, so the last registration wins.
   * A missing array skips the whole entry.
   */
  private void registerTypes(String uti, JSONObject utiObj) {
    try {
      JSONArray contentTypes = utiObj.getJSONArray("content_types");
      JSONArray extns = utiObj.getJSONArray("extensions");
      for (int i = 0; i < contentTypes.length(); i++) {
        String contentType = contentTypes.getString(i);
        Map<String, String> extensions;
        if (utisByMimeAndExtension.containsKey(contentType)) {
          extensions = utisByMimeAndExtension.get(contentType);
        } else {
          extensions = new ConcurrentHashMap<String, String>();
        }
        for (int j = 0; j < extns.length(); j++) {
          String extension = extns.getString(j);
          if (extensions.containsKey(extension)) {
            if (!extensions.get(extension).equals(uti)) {
              UpLog.logWarn("Conflicting mime/ext->UTI mapping for "
                + contentType + "," + extension + ": "
                + utisByMimeAndExtension.get(contentType)
                .get(extension) + ", " + uti);
            }
          }
          extensions.put(extns.getString(j), uti);
        }
        utisByMimeAndExtension.put(contentType, extensions);
      }
    } catch (JSONException e) {
      UpLog.logDebug("Exception while looking up mime types in UTI JSON files", e);
    }
  }

  /**
   * Loads one table at a time and rescans the whole index after each load, so an extension found
   * in an earlier table is answered before later tables are read.
   */
  private String getUtiForExtension(String extension) {
    if (!loadedSystem) {
      loadTypes(systemUti);
      loadedSystem = true;
    }
    String result = findUtiByExtension(extension);
    if (result != null) {
      return result;
    }

    if (!loadedStandard) {
      loadTypes(standardUti);
      loadedStandard = true;
    }
    result = findUtiByExtension(extension);
    if (result != null) {
      return result;
    }

    if (!loadedNonstandard) {
      loadTypes(nonstandardUti);
      loadedNonstandard = true;
    }
    result = findUtiByExtension(extension);
    if (result != null) {
      return result;
    }

    UpLog.logWarn("Extension " + extension + " not found in UTI table.");
    return null;
  }

  /**
   * Returns the first match in the key set's iteration order, which ConcurrentHashMap does not
   * define. An extension listed under several MIME types may therefore return any of their UTIs.
   */
  private String findUtiByExtension(String extension) {
    // keySet() is walked here since the value mapped to by a content type
    // is itself an extension -> UTI map; iterating values() alone would
    // lose which content type each map belongs to.
    for (String mimeType : utisByMimeAndExtension.keySet()) {
      if (utisByMimeAndExtension.get(mimeType).containsKey(extension)) {
        return utisByMimeAndExtension.get(mimeType).get(extension);
      }
    }
    return null;
  }

  /**
   * Returns a cached type or builds a new one, searching the system, standard and nonstandard
   * tables in that order. Building a type also registers its MIME and extension pairs in the
   * index. A name found in no table is cached as an empty UtiType, and every later lookup of that
   * name returns null from the cache.
   */
  private UtiType getUtiType(String uti) {
    UtiType utiType = null;

    if (!typesByName.containsKey(uti)) {
      if (systemUti.has(uti)) {
        utiType = createUtiType(systemUti, uti);
      } else if (standardUti.has(uti)) {
        utiType = createUtiType(standardUti, uti);
      } else if (nonstandardUti.has(uti)) {
        utiType = createUtiType(nonstandardUti, uti);
      } else {
        typesByName.put(uti, new UtiType());
      }
    } else {
      UtiType type = typesByName.get(uti);
      if (type.getUti() != null) {
        utiType = type;
      }
    }
    return utiType;
  }

  /**
   * Returns null when the entry can't be read as a JSON object. Nothing is cached in that case, so
   * the next call tries again.
   */
  private UtiType createUtiType(JSONObject utis, String uti) {
    UtiType utiType = null;
    try {
      JSONObject obj = utis.getJSONObject(uti);
      registerTypes(uti, obj);
      utiType = new UtiType(uti, obj);
      typesByName.put(uti, utiType);
    } catch (JSONException e) {
      UpLog.logDebug("Exception while creating UTI JSON object", e);
    }
    return utiType;
  }
}
