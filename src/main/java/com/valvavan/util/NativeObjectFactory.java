package com.valvavan.util;

/**
 * Converts between a native reference and the Java object that stands for it, for one class
 * registered with NativeObjectRegistry.
 */
public interface NativeObjectFactory<T> {

  T createObjectFromReference(long reference);

  long getReferenceFromObject(T object);
}
