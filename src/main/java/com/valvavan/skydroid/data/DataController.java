/*
 * A single operation that asks a source for its next page.
 */
package com.valvavan.skydroid.data;

public interface DataController {
  void loadNextPage();
}
