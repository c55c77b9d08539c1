package com.valvavan.skydroid.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A connectivity event is connected on wifi or mobile data and tells whether that changed. */
public class NetworkConnectivityEventTest {

  @Test
  public void theSameNetworksTwiceIsNoChangeAndLosingThemIs() {
    new NetworkConnectivityEvent(false, true);
    NetworkConnectivityEvent again = new NetworkConnectivityEvent(false, true);
    assertTrue(again.isConnected());
    assertFalse(again.isConnectionChanged());

    NetworkConnectivityEvent lost = new NetworkConnectivityEvent(false, false);
    assertFalse(lost.isConnected());
    assertTrue(lost.isConnectionChanged());
  }
}
