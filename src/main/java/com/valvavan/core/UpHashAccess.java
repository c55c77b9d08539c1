package com.valvavan.core;

import valvavan.core.UpHash;

/**
 * Gives this package the bytes of an UpHash without copying them. The instance is set by UpHash's
 * static initializer.
 */
public abstract class UpHashAccess {

    private static UpHashAccess instance;

    public static void setInstance(UpHashAccess access) {
        instance = access;
    }

    public static UpHashAccess getInstance() {
        return instance;
    }

    /**
     * The 32 hash bytes, as stored by the native dictionary.
     */
    public abstract byte[] encode(UpHash hash);
}
