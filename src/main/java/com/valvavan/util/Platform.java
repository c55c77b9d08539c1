/*
 * Reports whether the code runs on Android. isAndroid returns true unconditionally, so
 * checkAndroid never throws.
 */
package com.valvavan.util;

public final class Platform {

  public static void checkAndroid() {
    if (!isAndroid()) {
      throw new RuntimeException("Not running on Android!");
    }
  }

  public static boolean isAndroid() {
    return true;
  }

}
