package com.valvavan.util;

/**
 * Marks a method as a callback for native code.
 */
public @interface NativeCallback {
}
