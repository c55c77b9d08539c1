/*
 * Converts Integer and Long collections, and Variant collections through their references, into
 * primitive arrays in iteration order. Each converter returns null for a null collection and an
 * empty array for an empty one. Also declares native queries that take a long reference.
 */
package com.valvavan.util;

import com.valvavan.fw.Variant;

import java.util.Collection;

public final class CollectionHelper {

  private CollectionHelper() {
  }

  /**
   * The array is sized from size() before iterating. A null element makes unboxing throw
   * NullPointerException.
   */
  public static int[] toIntArray(Collection<Integer> collection) {
    if (collection != null) {
      int[] result = new int[collection.size()];
      int i = 0;

      for (Integer value : collection) {
        result[i++] = value;
      }

      return result;
    } else {
      return null;
    }
  }

  public static long[] toLongArray(Collection<Long> collection) {
    if (collection != null) {
      long[] result = new long[collection.size()];
      int i = 0;

      for (Long value : collection) {
        result[i++] = value.longValue();
      }

      return result;
    } else {
      return null;
    }
  }

  /**
   * Stores the long returned by getReference for each Variant, not the Variant itself.
   */
  public static long[] variantsToLongArray(Collection<Variant> variants) {
    if (variants != null) {
      long[] result = new long[variants.size()];

      int i = 0;
      for (Variant variant : variants) {
        result[i++] = variant.getReference();
      }

      return result;
    } else {
      return null;
    }
  }

  /**
   * These are native methods, so they need their library loaded before the first call or the JVM
   * throws UnsatisfiedLinkError.
   */
  public static native int getCollectionItemTypeIndex(long reference);

  public static native String getCollectionItemTypeName(long reference);

  public static native boolean isMutable(long reference);

  public static native long makeImmutable(long reference);

  public static native long getCollectionSize(long reference);

}
