package com.valvavan.util;

import com.valvavan.core.NumberConverter;

import valvavan.core.UpRuntimeObject;

/**
 * Java-side handle for one native object pointer. A pointer of 0 means no native object, and only
 * NULL_PEER is built with 0.
 */
public final class UpRuntimeObjectNativePeer implements NativePeer {
  /**
   * Shared peer holding a 0 reference. Calling release on it only logs, because the reference is
   * 0.
   */
  public static final UpRuntimeObjectNativePeer NULL_PEER = new UpRuntimeObjectNativePeer();

  private boolean owned;

  private long nativeReference;

  /**
   * Used by the null peer.
   */
  private UpRuntimeObjectNativePeer() {
    nativeReference = 0;
  }

  /**
   * Creates an unowned peer, so release will free the native object. A 0 pointer throws
   * IllegalArgumentException.
   */
  public UpRuntimeObjectNativePeer(final long coreApiObjectPointer) {
    this(coreApiObjectPointer, false /* owned */);
  }

  /**
   * Same as the one-argument form, and also registers owner with this peer in NativePeerManager
   * when owner is non-null.
   */
  public UpRuntimeObjectNativePeer(final long coreApiObjectPointer, final Object owner) {
    this(coreApiObjectPointer);

    if (owner != null) {
      NativePeerManager.getInstance().register(owner, this);
    }
  }

  /**
   * When owned is true, release leaves the native object alone and only logs.
   */
  public UpRuntimeObjectNativePeer(final long coreApiObjectPointer, final boolean owned) {
    if (coreApiObjectPointer == 0) {
      throw new IllegalArgumentException("nativeReference parameter cannot be 0");
    }

    nativeReference = coreApiObjectPointer;
    this.owned = owned;
  }

  public final long getNativeReference() {
    return nativeReference;
  }

  public final boolean hasNativeReference() {
    return nativeReference != 0;
  }

  /**
   * Weak global ref to the Java object, 0 if none has been created.
   */
  private long weakGlobalRef;

  public final long getWeakGlobalRef() {
    return weakGlobalRef;
  }

  public final boolean hasWeakGlobalRef() {
    return weakGlobalRef != 0;
  }

  /**
   * If there is no WeakGlobalRef yet, a new one is created for the given
   * object by {@link #createNativeWeakGlobalRef(Object)}. Otherwise the
   * pre-existing one is returned.
   */
  public final long createWeakGlobalRef(Object javaRef) {
    if (weakGlobalRef == 0) {
      weakGlobalRef = createNativeWeakGlobalRef(javaRef);
    }

    return weakGlobalRef;
  }

  @Override
  public final void setOwned(boolean owned) {
    this.owned = owned;
  }

  public final boolean isOwned() {
    return owned;
  }

  @Override
  public final long getPointer() {
    return nativeReference;
  }

  @Override
  public final boolean isReleased() {
    return nativeReference == 0;
  }

  @Override
  public final void release() {
    // Frees at most once. After this branch the reference is 0, so a second call takes the logging
    // branch, as owned peers always do.
    if (nativeReference != 0 && !owned) {
      release(nativeReference);
      // The registry removal needs the old reference, so it must run before the field is
      // cleared.
      NativeObjectRegistry.getInstance().remove(nativeReference);
      nativeReference = 0;
      if (weakGlobalRef != 0) {
        releaseNativeWeakGlobalRef(weakGlobalRef);
      }
      weakGlobalRef = 0;
    } else {
      UpLog.logDebug(this,
               "******************************* object released in java, but leaking in native: "
               + describe(nativeReference));
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Compares raw pointers. isEqualTo asks native code instead, so the two methods can disagree.
    return this == obj || (obj instanceof UpRuntimeObjectNativePeer &&
        nativeReference == ((UpRuntimeObjectNativePeer) obj).nativeReference);
  }

  @Override
  public int hashCode() {
    // Must agree with equals, which compares raw pointers.
    return (int) (nativeReference ^ (nativeReference >>> 32));
  }

  public long getNativeHash() {
    return getHash(nativeReference);
  }

  public int computeHashCode() {
    long nativeHash = getNativeHash();
    // Folds the 64-bit native hash into an int by XORing its halves; for example,
    // 0x0000000100000002 gives 3.
    return (int) (nativeHash ^ (nativeHash >>> 32));
  }

  public boolean isEqualTo(UpRuntimeObjectNativePeer other) {
    return isEqual(nativeReference, other.nativeReference);
  }

  public boolean isEqualToReference(long otherNativeReference) {
    return isEqual(nativeReference, otherNativeReference);
  }

  @Override
  public String describe() {
    return describe(nativeReference);
  }

  private static native void release(long nativeReference);

  private static native long getHash(long nativeReference);

  private static native boolean isEqual(long nativeReference1, long nativeReference2);

  private static native long createNativeWeakGlobalRef(Object javaRef);

  private static native void releaseNativeWeakGlobalRef(long globalRef);

  private static native String describe(long nativeReference);

  private static native String getTypeName(long nativeReference);

  /** Called from native code. */
  @NativeCallback
  private static long getNativePeerForRuntimeObject(UpRuntimeObject object) {
    // Returns 0 for null, so native code can test for absence without catching an exception.
    return object != null ? NumberConverter.getInstance().getNativeReference(object) : 0;
  }


  /**
   * This is the way one can access the native reference of an {@link UpRuntimeObject} from a client
   * side class in another package.
   *
   * @param object an object that extends {@link UpRuntimeObject}.
   * @return the native reference of the supplied object.
   */
  public static long referenceOf(UpRuntimeObject object) {
    return NumberConverter.getInstance().getNativeReference(object);
  }
}
