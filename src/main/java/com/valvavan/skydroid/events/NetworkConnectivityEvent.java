package com.valvavan.skydroid.events;

/**
 * Event published by NetworkStateReceiver on every connectivity broadcast, telling which kind of
 * network (mobile data, wifi) is connected.
 */
public class NetworkConnectivityEvent extends SkydroidEvent {

  /** Network kinds of the previously built event, to tell whether this one differs. */
  private static boolean lastMobile;
  private static boolean lastWifi;

  private final boolean mobile;
  private final boolean wifi;
  private final boolean connectionChanged;

  public NetworkConnectivityEvent(boolean isMobile, boolean isWifi) {
    this.mobile = isMobile;
    this.wifi = isWifi;
    synchronized (NetworkConnectivityEvent.class) {
      connectionChanged = isMobile != lastMobile || isWifi != lastWifi;
      lastMobile = isMobile;
      lastWifi = isWifi;
    }
  }

  public boolean isMobile() { return mobile; }

  public boolean isWifi() { return wifi; }

  /** @return whether a mobile or wifi network is connected */
  public boolean isConnected() { return mobile || wifi; }

  /** The receiver reports only connected networks, so none is ever still connecting. */
  public boolean isConnecting() { return false; }

  /** @return whether the connected network kinds differ from those of the previous event */
  public boolean isConnectionChanged() { return connectionChanged; }
}
