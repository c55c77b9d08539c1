package com.valvavan.util;

import com.valvavan.core.NumberConverter;
import com.valvavan.core.UpArray;
import com.valvavan.core.UpDictionary;
import com.valvavan.core.UpObjectSet;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import valvavan.core.UpHash;
import valvavan.core.UpRuntimeObject;

/**
 * The one registry of native object classes: each class registers the factory that wraps a native
 * reference as an instance and unwraps an instance to its reference. wrap picks the factory of the
 * requested class, or dispatches on the native type (UpTypeMapper) when the requested class has
 * none; value types (strings, numbers, dates, hashes) and the runtime collections are converted
 * directly. Wrapped objects are remembered by reference until their peer is released (remove).
 */
public final class NativeObjectRegistry {

  /** Seconds between 1970-01-01 and 2001-01-01, the epoch of native dates. */
  private static final double SECONDS_1970_TO_2001 = 978307200.0;

  private static final NativeObjectRegistry instance = new NativeObjectRegistry();

  private final Map<Class<?>, NativeObjectFactory<?>> factories = new HashMap<>();
  private final Map<Long, WeakReference<Object>> objects = new HashMap<>();

  private NativeObjectRegistry() {
  }

  public static NativeObjectRegistry getInstance() {
    return instance;
  }

  public synchronized <T> void register(Class<T> objectClass, NativeObjectFactory<T> factory) {
    Preconditions.checkNotNull(objectClass, "objectClass");
    Preconditions.checkNotNull(factory, "factory");
    factories.put(objectClass, factory);
  }

  public synchronized boolean isRegistered(Class<?> objectClass) {
    return factories.containsKey(objectClass);
  }

  /**
   * Returns null for a zero reference.
   */
  @SuppressWarnings("unchecked")
  public <T> T wrap(long reference, Class<T> objectClass) {
    if (reference == 0) {
      return null;
    }
    synchronized (this) {
      final WeakReference<Object> known = objects.get(reference);
      final Object object = known != null ? known.get() : null;
      if (object != null && (objectClass == null || objectClass.isInstance(object))) {
        return (T) object;
      }
    }

    Class<?> targetClass = objectClass;
    NativeObjectFactory<?> factory = getFactory(targetClass);
    if (factory == null && !isDirectType(targetClass)) {
      targetClass = UpTypeMapper.getInstance().getTypeForNativeObject(reference).getJavaClass();
      factory = getFactory(targetClass);
    }

    final Object result;
    if (factory != null) {
      result = factory.createObjectFromReference(reference);
      synchronized (this) {
        objects.put(reference, new WeakReference<Object>(result));
      }
    } else {
      result = convert(reference, targetClass);
    }
    return (T) result;
  }

  /**
   * Native reference of a registered object or of an UpRuntimeObject.
   */
  @SuppressWarnings("unchecked")
  public long getReference(Object object) {
    Preconditions.checkNotNull(object, "object");
    final NativeObjectFactory<Object> factory = (NativeObjectFactory<Object>) getFactory(object.getClass());
    if (factory != null) {
      return factory.getReferenceFromObject(object);
    }
    if (object instanceof UpRuntimeObject) {
      return NumberConverter.getInstance().getNativeReference((UpRuntimeObject) object);
    }
    throw new IllegalArgumentException("not a native object: " + object.getClass());
  }

  /**
   * Forgets the object wrapped for a reference; called when its native object is released.
   */
  public synchronized void remove(long reference) {
    objects.remove(reference);
  }

  /**
   * A native date (seconds since 2001-01-01) as a Java date.
   */
  public Date toDate(long dateReference) {
    final double seconds = UpTypeMapper.getDateAsDouble(dateReference);
    return new Date(Math.round((seconds + SECONDS_1970_TO_2001) * 1000.0));
  }

  private synchronized NativeObjectFactory<?> getFactory(Class<?> objectClass) {
    return objectClass != null ? factories.get(objectClass) : null;
  }

  private static boolean isDirectType(Class<?> objectClass) {
    return objectClass == String.class || objectClass == Long.class || objectClass == Double.class
        || objectClass == Boolean.class || objectClass == Date.class || objectClass == UpHash.class
        || objectClass == UpArray.class || objectClass == UpDictionary.class
        || objectClass == UpObjectSet.class;
  }

  private Object convert(long reference, Class<?> targetClass) {
    if (targetClass == String.class) {
      return UpTypeMapper.getValueAsString(reference);
    } else if (targetClass == Long.class) {
      return UpTypeMapper.getValueAsLong(reference);
    } else if (targetClass == Double.class) {
      return UpTypeMapper.getValueAsDouble(reference);
    } else if (targetClass == Boolean.class) {
      return UpTypeMapper.getValueAsInt(reference) != 0;
    } else if (targetClass == Date.class) {
      return toDate(reference);
    } else if (targetClass == UpHash.class) {
      return new UpHash(UpTypeMapper.getValueAsHashBytes(reference));
    } else if (targetClass == UpArray.class) {
      return new UpArray<Object>(new UpRuntimeObjectNativePeer(reference));
    } else if (targetClass == UpDictionary.class) {
      return new UpDictionary<Object>(new UpRuntimeObjectNativePeer(reference));
    } else if (targetClass == UpObjectSet.class) {
      return new UpObjectSet<Object>(new UpRuntimeObjectNativePeer(reference));
    }
    throw new valvavan.core.UnrecognizedTypeException("No factory for native type: "
        + UpTypeMapper.getTypeName(reference) + ", class: " + targetClass);
  }
}
