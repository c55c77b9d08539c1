/*
 * Wraps a single native reference so Java code can compare, describe and free it. The two-argument
 * constructor may register the peer, with an owning object, with the NativePeerManager singleton.
 * release calls the native free and zeroes the stored reference, so later releases only log;
 * setting the owned flag makes release log without freeing.
 */
package com.valvavan.fw;

import com.valvavan.util.NativePeer;
import com.valvavan.util.NativePeerManager;
import com.valvavan.util.UpLog;

/**
 * Java handle for one nonzero native reference. Equality compares the reference, and release
 * frees the native side at most once.
 */
public final class CppNativePeer implements NativePeer
{

    private long nativeReference;
    private boolean javaReleased;

    public CppNativePeer(long nativeReference)
    {
        // Zero is refused here because release later uses zero to mean "already released".
        if(nativeReference == 0L)
        {
            throw new IllegalArgumentException("nativeReference parameter cannot be 0");
        }

        this.nativeReference = nativeReference;
    }

    /**
     * With a null objectForManagement the peer is built but not registered with the manager.
     */
    public CppNativePeer(final long nativeReference, final Object objectForManagement)
    {
        this(nativeReference);

        if(objectForManagement != null)
        {
            NativePeerManager.getInstance().register(objectForManagement, this);
        }
    }

    @Override
    public final long getPointer()
    {
        return this.nativeReference;
    }

    @Override
    public final void setOwned(boolean owned)
    {
        // Passing true makes release log instead of freeing the native object.
        this.javaReleased = owned;
    }

    @Override
    public final boolean isReleased()
    {
        return this.javaReleased;
    }

    @Override
    public final void release()
    {
        // Either a zero reference (already freed) or the owned flag sends release down the logging
        // path without touching native memory.
        if(this.nativeReference == 0L || javaReleased)
        {
            UpLog.logDebug(this, "******************************* object released in java, but leaking in native: " + toString(nativeReference));
        }
        else
        {
            release(nativeReference);
            // Zeroing after the free makes a second release take the logging branch; it also
            // changes equals and hashCode, so a freed peer no longer matches an unfreed peer
            // holding the former reference.
            this.nativeReference = 0L;
        }
    }

    @Override
    public boolean equals(final Object other)
    {
        boolean return_;

        if(this == other)
        {
            return_ = true;
        }
        else if(other instanceof CppNativePeer)
        {
            return_ = (this.nativeReference == ((CppNativePeer)other).nativeReference);
        }
        else
        {
            return_ = false;
        }

        return return_;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit reference into 32 bits as Long.hashCode does: 0x0000000100000002 gives
        // 1 ^ 2 = 3.
        return (int)(this.nativeReference ^ (this.nativeReference >>> 32));
    }

    @Override
    public String describe()
    {
        return toString(nativeReference);
    }

    public String describe(final Object owner)
    {
        // Produces the owner's simple class name followed by the native description in brackets; a
        // null owner fails with NullPointerException at getClass.
        return new StringBuilder(owner.getClass().getSimpleName())
            .append('[')
            .append(describe())
            .append(']')
            .toString();
    }

    public long rawPointer()
    {
        return getRawPointer(getPointer());
    }

    private static native long getRawPointer(long nativeReference);

    private static native void release(long nativeReference);

    private static native String toString(long nativeReference);

}
