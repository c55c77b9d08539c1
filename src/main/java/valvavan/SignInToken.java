/*
 * Wraps a native sign-in token behind a CppNativePeer that holds its handle. Instances come either
 * from an existing handle or from a byte buffer parsed by native code, and toData passes the
 * handle back to native code to produce such a buffer.
 */
package valvavan;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.Preconditions;
import valvavan.core.UpException;

public final class SignInToken {

    private final CppNativePeer peer;

    private SignInToken(long nativeHandle) {
        peer = new CppNativePeer(nativeHandle, this);
    }

    static SignInToken fromNative(long nativeHandle) {
        return new SignInToken(nativeHandle);
    }

    /**
     * Null data is rejected before the native call, and a failure in native parsing surfaces as
     * UpException.
     */
    public static SignInToken fromData(byte[] data) throws UpException {
        Preconditions.checkNotNull(data, "data");
        return new SignInToken(nCreateFromData(data));
    }
    private static native long nCreateFromData(byte[] data) throws UpException;

    public byte[] toData() {
        return nSerializeToData(getNativeHandle());
    }
    private static native byte[] nSerializeToData(long pointer);

    public long getNativeHandle() {
        return peer.getPointer();
    }

    @Override
    public String toString() {
        return peer.describe();
    }

}
