/*
 * Static accessors that return android.os.Build fields unchanged, plus a device name built by
 * fallback.
 */
package com.valvavan.skydroid.util;

import android.os.Build;

public class DeviceInfoHelper {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getUser() {
        return Build.USER;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getDeviceName() {
        String result = null;
        // The first non-empty value wins: MODEL, then HOST, then the fixed "Android", so with an
        // empty MODEL and HOST "h1" the result is "h1".
        if (Build.MODEL != null && Build.MODEL.length() > 0) {
            result = Build.MODEL;
        } else if (Build.HOST != null && Build.HOST.length() > 0) {
            result = Build.HOST;
        } else {
            result = "Android";
        }
        return result;
    }

}
