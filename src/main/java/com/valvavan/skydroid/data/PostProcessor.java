/*
 * Maps a received document list to the list used in its place.
 */
package com.valvavan.skydroid.data;

import java.util.List;

public interface PostProcessor<T> {
  List<T> postProcess(List<T> documentsReceived);
}
