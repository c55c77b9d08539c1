/*
 * Base class for Java views of native UpRuntime objects. Each view holds one peer, registered with
 * NativePeerManager against the view. Subclasses pass the peer to the constructor and may later
 * swap it with setPeer. Equality and hashing follow the peer's raw native reference. A static
 * block installs an accessor into NumberConverter so that code in other packages can read a view's
 * native reference.
 */
package valvavan.core;

import com.valvavan.core.NumberConverter;
import com.valvavan.util.NativePeerManager;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.UpTypeMapper;

/**
 * A Java view onto a native UpRuntime object, held through an {@link UpRuntimeObjectNativePeer}.
 */
public class UpRuntimeObject {

  static {
    // getNativeReference and referenceOf both go through NumberConverter, so this accessor must be
    // installed; class initialization runs it before any instance exists.
    NumberConverter.setInstance(new NativeReferenceAccessor());
  }

  private UpRuntimeObjectNativePeer peer;

  protected UpRuntimeObject(final UpRuntimeObjectNativePeer peer) {
    initPeer(peer);
  }

  @Override
  public String toString() {
    return super.toString() + getDebugInfo();
  }

  public final String getDebugInfo() {
    return "UpRuntime:" + getClass().getName()
           + ", native type: " + UpTypeMapper.getTypeName(getNativeReference())
           + ", address: "
           + "0x" + Long.toHexString(getNativeReference())
           + ", description: "
           + describe(getNativeReference());
  }

  private static native String describe(long nativePeer);

  /**
   * Only the constructor calls this. It rejects a null peer and a second assignment, so each view
   * starts with exactly one registered peer.
   */
  private final void initPeer(final UpRuntimeObjectNativePeer peer) {
    if (peer == null) {
      throw new IllegalArgumentException("peer cannot be null");
    }

    if (this.peer != null) {
      throw new IllegalStateException("peer already set");
    }

    this.peer = peer;

    // Associate java view to native reference.
    NativePeerManager.getInstance().register(this, peer);
  }

  private final UpRuntimeObjectNativePeer getPeer() {
    assert peer != null;

    return peer;
  }

  /**
   * The new peer is registered before the field changes, and the old one is unregistered and then
   * released only after, so the view is registered with some peer at every step. Releasing last
   * frees the old native object if that peer is unowned.
   */
  protected final void setPeer(final UpRuntimeObjectNativePeer newPeer) {
    if (newPeer == null) {
      throw new IllegalArgumentException("newPeer cannot be null");
    }

    final UpRuntimeObjectNativePeer oldPeer = peer;

    if (oldPeer == null) {
      throw new IllegalStateException("cannot update a non-existing peer");
    }

    // Associate the Java view with the new native reference.
    NativePeerManager.getInstance().register(this, newPeer);

    peer = newPeer;

    // Dissociate the old native reference from the Java view.
    NativePeerManager.getInstance().unregister(this, oldPeer);

    // Release the old peer.
    oldPeer.release();
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    if (other instanceof UpRuntimeObject) {
      // Peers compare raw native pointers, so two views are equal only when they wrap the same
      // native address, not merely equal native values.
      return getPeer().equals(((UpRuntimeObject) other).getPeer());
    }

    return false;
  }

  @Override
  public int hashCode() {
    final long reference = getPeer().getNativeReference();
    // Uses the same fold as the peer's hashCode so that equal views hash alike. For example,
    // reference 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, which becomes int 3.
    return (int) (reference ^ (reference >>> 32));
  }

  /* package private */ static long referenceOf(UpRuntimeObject object) {
    return NumberConverter.getInstance().getNativeReference(object);
  }

  /* package private */ long getNativeReference() {
    // Goes through the installed NumberConverter, which for this class reads the reference from
    // the peer.
    return NumberConverter.getInstance().getNativeReference(this);
  }

  /**
   * Reads the reference from the peer for classes outside this package.
   */
  private static final class NativeReferenceAccessor extends NumberConverter {
    @Override
    public long getNativeReference(UpRuntimeObject object) {
      return object.getPeer().getNativeReference();
    }
  }
}
