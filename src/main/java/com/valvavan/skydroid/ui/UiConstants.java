package com.valvavan.skydroid.ui;

/**
 * Shared animation durations in milliseconds. SlidingPopupWindow uses the short one.
 */
public class UiConstants {

    /**
     * Common animation duration in milliseconds
     */
    public static final int SHORT_DURATION_MS = 350;
    /**
     * Common animation duration in milliseconds
     */
    public static final int LONG_DURATION_MS = 500;


}
