/*
 * Event that reports whether the app is in the background. toString adds the flag to the
 * Object-style string from the base class.
 */
package com.valvavan.skydroid.events;

public class AppStateEvent extends SkydroidEvent {

  private final boolean inBackground;

  public AppStateEvent(boolean inBackground) {
    this.inBackground = inBackground;
  }

  public boolean getInBackground() {
    return inBackground;
  }

  @Override
  public String toString() {
    return new StringBuilder(super.toString()).append(" [")
        .append(" isInBackground: '").append(inBackground)
        .append(']').toString();
  }
}
