/*
 * Maps native type indices and Java classes to QueryResultType constants, and exposes native
 * helpers that create native value objects and read their type and value. A lazily created
 * singleton fills two lookup tables in its constructor, one entry per QueryResultType constant in
 * each. getTypeForNativeObject asks native code for an object's type index and resolves it through
 * the index table, throwing UnrecognizedTypeException when no constant matches.
 */
package com.valvavan.util;

import java.util.HashMap;

public final class UpTypeMapper {

  /**
   * Set by the first getInstance call and reused afterwards.
   */
  private static UpTypeMapper instance;

  private final IntMap<QueryResultType> indexedTypes;
  private final HashMap<Class<?>, QueryResultType> typesByClass;

  private UpTypeMapper() {
    indexedTypes = new IntMap<QueryResultType>();
    typesByClass = new HashMap<Class<?>,QueryResultType>();

    // Index all types by their type index and by their Java class.

    for (QueryResultType type : QueryResultType.values()) {
      indexedTypes.put(type.getTypeIndex(), type);
      // A HashMap keeps one value per key, so if two constants report the same Java class, the one
      // later in values() order wins.
      typesByClass.put(type.getJavaClass(), type);
    }
  }

  public static UpTypeMapper getInstance() {
    // The tables are built once, on the first call.
    if (instance == null) {
      instance = new UpTypeMapper();
    }
    return instance;
  }

  public QueryResultType getTypeForNativeObject(long nativePeer) {
    // First try to see if the type is one that we recognize.

    int typeIndex = getTypeIndex(nativePeer);
    // A null result means the native index matches no constant known on the Java side, which is
    // handled just below.
    QueryResultType result = indexedTypes.get(typeIndex);

    // If not, we don't know how to handle it.

    if (result == null) {
      // The native type name is fetched only on this failure path, to make the exception message
      // readable.
      String nativeTypeName = UpTypeMapper.getTypeName(nativePeer);
      throw new valvavan.core.UnrecognizedTypeException("Unrecognized native type: " + nativeTypeName + ", typeId:" + typeIndex);
    }

    return result;
  }

  /**
   * Unlike getTypeForNativeObject, this lookup does not throw for an unknown index;
   * getClassForIndex below turns that case into null.
   */
  public QueryResultType getTypeForIndex(int index) {
    return indexedTypes.get(index);
  }

  public Class<?> getClassForIndex(int index) {
    QueryResultType type = indexedTypes.get(index);
    return type != null ? type.getJavaClass() : null;
  }

  /**
   * The HashMap key is the exact Class, so a subclass of a mapped class finds nothing unless it is
   * mapped itself.
   */
  public QueryResultType getTypeForClass(Class<?> type) {
    return typesByClass.get(type);
  }

  static native long createNativeObjectFromBoolean(boolean b);
  static native long createNativeObjectFromDouble(double d);
  static native long createNativeObjectFromLong(long l);
  static native long createNativeObjectFromString(String s);

  public static native int getTypeIndex(long nativePeer);

  @Deprecated
  public static native String getTypeName(long nativePeer);

  public static native boolean isValueType(long nativePeer);

  @Deprecated
  public static native String getValueTypeName(long nativePeer);

  public static native boolean isCollectionType(long nativePeer);

  @Deprecated
  public static native String getCollectionTypeName(long nativePeer);

  @Deprecated
  public static native boolean isDate(long nativePeer);

  public static native String getValueAsString(long nativePeer);
  public static native int getValueAsInt(long nativePeer);
  public static native float getValueAsFloat(long nativePeer);
  public static native long getValueAsLong(long nativePeer);
  public static native double getValueAsDouble(long nativePeer);
  public static native byte[] getValueAsHashBytes(long nativePeer);
  public static native double getDateAsDouble(long coreApiObjectuPeer);

  static native long createNativeObjectFromDate(long deltaSince2001);

  static native void releaseNativeObject(long nativePeer);
}
