/*
 * Callback that produces a result of type T in doInBackground.
 */
package com.valvavan.skydroid.data;

public interface BackgroundWork<T> {
  T doInBackground();
}
