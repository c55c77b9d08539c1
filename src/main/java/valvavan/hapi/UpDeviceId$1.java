package valvavan.hapi;

import com.valvavan.util.ReferenceFactory;

/**
 * Converts between UpDeviceId and its native reference.
 */
final class UpDeviceId$1 implements ReferenceFactory<UpDeviceId> {
  @Override
  public UpDeviceId createObjectFromReference(long reference) {
    return new UpDeviceId(reference);
  }

  @Override
  public long getReferenceFromObject(UpDeviceId o) {
    return o.getNativeReference();
  }
}
