package valvavan;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.Preconditions;
import valvavan.core.UpException;

/**
 * An opaque container for all the data comprising an account token.
 */
public final class AccountToken {
    
    /**
     * Every accessor reads through this peer's pointer; the Java object holds no token fields of
     * its own.
     */
    private final CppNativePeer peer;

    private AccountToken(long nativeHandle) {
        peer = new CppNativePeer(nativeHandle, this);
    }

    /**
     * Package-private, so only code in this package can wrap an existing native handle.
     */
    static AccountToken fromNative(long nativeHandle) {
        return new AccountToken(nativeHandle);
    }

    /**
     * Returns an account token instance created from data read from a previous
     * call to {@link #toData}.
     */
    public static AccountToken fromData(byte[] data) throws UpException {
        // Rejects null before it can reach native code.
        Preconditions.checkNotNull(data, "data");
        return new AccountToken(nCreateFromData(data));
    }
    private static native long nCreateFromData(byte[] data) throws UpException;

    /**
     * Serializes this token into an opaque data buffer.
     *
     * <p> This data can be used later to create a new <code>AccountToken</code>
     * via a call to {@link #fromData(byte[])}.
     *
     * @return opaque data buffer
     */
    public byte[] toData() {
        return nSerializeToData(getNativeHandle());
    }
    private static native byte[] nSerializeToData(long pointer);

    /**
     * Read from the native object on each call, not cached.
     */
    public String getAuthToken() {
        return nGetAuthToken(getNativeHandle());
    }
    private static native String nGetAuthToken(long pointer);

    public String getRefreshToken() {
        return nGetRefreshToken(getNativeHandle());
    }
    private static native String nGetRefreshToken(long pointer);

    public long getNativeHandle() {
        return peer.getPointer();
    }

    @Override
    public String toString() {
        return peer.describe();
    }

}
