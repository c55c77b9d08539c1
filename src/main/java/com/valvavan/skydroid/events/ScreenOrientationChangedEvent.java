/*
 * Event that records, when it is built, whether the new configuration is landscape.
 */
package com.valvavan.skydroid.events;

import android.content.res.Configuration;

/**
 * Event when screen orientation changes.
 */
public final class ScreenOrientationChangedEvent extends SkydroidEvent {

  private final boolean landscape;

  public ScreenOrientationChangedEvent(Configuration configuration) {
    // Only ORIENTATION_LANDSCAPE counts; portrait and undefined orientations give false.
    this.landscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  public boolean getLandscape() {
    return landscape;
  }

}
