package com.valvavan.skydroid.ui.adapters;

/**
 * Interface to interact with empty cells or views in an adapter.
 */
public interface IEmptyCheck {

  /**
   * Implementations report whether they currently have nothing to display.
   */
  boolean isEmpty();

}
