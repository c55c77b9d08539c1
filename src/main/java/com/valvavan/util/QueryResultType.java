package com.valvavan.util;

import com.valvavan.core.UpArray;
import com.valvavan.core.UpDictionary;
import com.valvavan.core.UpObjectSet;

import java.util.Date;

import valvavan.chunkstores.Chunk;
import valvavan.core.UpHash;
import valvavan.core.UpRuntimeObject;

/**
 * The native runtime types that have a Java counterpart: each has the native type index and the
 * Java class a reference of that type is wrapped as (see UpTypeMapper and NativeObjectRegistry).
 */
public enum QueryResultType {
  GenericObject(0, Object.class),
  RuntimeObject(1, UpRuntimeObject.class),
  BooleanValue(2, Boolean.class),
  Signed64Value(3, Long.class),
  DoubleValue(4, Double.class),
  StringValue(5, String.class),
  DateValue(6, Date.class),
  HashValue(7, UpHash.class),
  Array(8, UpArray.class),
  Dictionary(9, UpDictionary.class),
  ObjectSet(10, UpObjectSet.class),
  ChunkObject(11, Chunk.class);

  private final int typeIndex;
  private final Class<?> javaClass;

  QueryResultType(int typeIndex, Class<?> javaClass) {
    this.typeIndex = typeIndex;
    this.javaClass = javaClass;
  }

  public int getTypeIndex() {
    return typeIndex;
  }

  public Class<?> getJavaClass() {
    return javaClass;
  }
}
