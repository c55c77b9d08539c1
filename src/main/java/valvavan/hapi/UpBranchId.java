/*
 * Branch identifier backed by a native id object, created from a string by native code. It
 * converts to and from BranchId through its string form.
 */
package valvavan.hapi;

import com.valvavan.util.logTag;

import valvavan.ids.BranchId;

public final class UpBranchId extends UpId {
  static {
    // Registers the reference factory once, when the class loads.
    logTag.getInstance().register(UpBranchId.class, new UpBranchId$1());
  }

  UpBranchId(long nativeReference) {
    super(nativeReference);
  }

  public static UpBranchId createFromString(String stringID) {
    if (stringID == null) {
      throw new IllegalArgumentException("stringID cannot be null");
    }

    long nativeObjectPeer = createFromStringNative(stringID);

    return new UpBranchId(nativeObjectPeer);
  }

  public static UpBranchId fromBranchId(BranchId id) {
    // Converts by round-tripping through the string form rather than sharing a native object.
    return UpBranchId.createFromString(id.asString());
  }

  public BranchId toBranchId() {
    return BranchId.fromString(getAsString());
  }

  @Override
  public valvavan.core.Identifier toId() {
    return toBranchId();
  }

  private static native long createFromStringNative(String stringID);
}
