/*
 * Device identifier backed by a native id object, created from a string by native code. It
 * converts to DeviceId through its string form.
 */
package valvavan.hapi;

import com.valvavan.util.logTag;

import valvavan.DeviceId;
import valvavan.core.Identifier;

public final class UpDeviceId extends UpId {
  static {
    // Registers the reference factory once, when the class loads.
    logTag.getInstance().register(UpDeviceId.class, new UpDeviceId$1());
  }

  UpDeviceId(long nativeReference) {
    super(nativeReference);
  }

  public static UpDeviceId createFromString(String stringID) {
    if (stringID == null) {
      throw new IllegalArgumentException("stringID cannot be null");
    }

    long nativeObjectPeer = createFromStringNative(stringID);

    return new UpDeviceId(nativeObjectPeer);
  }

  @Override
  public Identifier toId() {
    // Builds the DeviceId from the native id's string form.
    return DeviceId.fromString(getAsString());
  }

  private static native long createFromStringNative(String stringID);
}
