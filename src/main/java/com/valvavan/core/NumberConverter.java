package com.valvavan.core;

import valvavan.core.UpRuntimeObject;

/**
 * Gives classes outside valvavan.core the native reference of an UpRuntimeObject. The instance is
 * set by UpRuntimeObject's static initializer.
 */
public abstract class NumberConverter {

    private static NumberConverter instance;

    public static void setInstance(NumberConverter converter) {
        instance = converter;
    }

    public static NumberConverter getInstance() {
        return instance;
    }

    public abstract long getNativeReference(UpRuntimeObject object);
}
