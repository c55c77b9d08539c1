/*
 * Event carrying a flag for whether the SIV is shown.
 */
package com.valvavan.skydroid.events;

/**
 * SIV Event
 */
public class SIVEvent extends SkydroidEvent {

  private final boolean shown;

  public SIVEvent(boolean shown) {
    this.shown = shown;
  }
  public boolean getShown() {
    return shown;
  }
}
