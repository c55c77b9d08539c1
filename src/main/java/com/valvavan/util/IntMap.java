/*
 * Generic wrapper over Android's SparseArray mapping int keys to values. get returns null for a
 * key never put.
 */
package com.valvavan.util;

import android.util.SparseArray;

public final class IntMap<T> {

  private final SparseArray<T> values;

  public IntMap() {
    values = new SparseArray<T>();
  }

  /**
   * SparseArray.append is fastest when keys arrive in increasing order, but it also accepts keys
   * out of order.
   */
  public void put(int key, T value) {
    values.append(key, value);
  }

  public T get(int key) {
    return values.get(key);
  }

}
