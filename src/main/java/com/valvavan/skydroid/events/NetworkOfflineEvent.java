package com.valvavan.skydroid.events;

/**
 * Event issued then the device state changes between online and offline
 */
public class NetworkOfflineEvent extends SkydroidEvent {

  /**
   * True when the device has gone offline.
   */
  private final boolean offline;
  public NetworkOfflineEvent(boolean offline) {
    this.offline = offline;
  }
  public boolean getOffline() { return offline; }
}
