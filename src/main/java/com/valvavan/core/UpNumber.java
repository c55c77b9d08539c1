/*
 * Wraps a native number object that holds a signed 64-bit value: fromLong creates it natively and
 * longValue reads it back.
 */
package com.valvavan.core;

import com.valvavan.util.UpRuntimeObjectNativePeer;

import valvavan.core.UpRuntimeObject;

public final class UpNumber extends UpRuntimeObject {

    private static native long createNatFromLongNative(long value);

    private static native long getAsLong(long nativeReference);

    protected UpNumber(UpRuntimeObjectNativePeer inPeer) {
        super(inPeer);
    }

    private UpNumber(long nativeReference) {
        this(new UpRuntimeObjectNativePeer(nativeReference));
    }

    public static UpNumber fromLong(long value) {
        final long peer = createNatFromLongNative(value);
        return new UpNumber(peer);
    }

    /**
     * Returns the numeric value read back through the ref from NumberConverter.
     */
    public long longValue() {
        return getAsLong(nativeHandle());
    }

    /**
     * Gets the ref from NumberConverter instead of reading a peer field here.
     */
    private long nativeHandle() {
        return NumberConverter.getInstance().getNativeReference(this);
    }

}
