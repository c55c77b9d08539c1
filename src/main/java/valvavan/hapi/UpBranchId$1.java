/*
 * Reference factory that UpBranchId registers: it wraps a native reference in a new UpBranchId and
 * reads an id's reference back.
 */
package valvavan.hapi;

import com.valvavan.util.ReferenceFactory;

final class UpBranchId$1 implements ReferenceFactory<UpBranchId> {
  @Override
  public UpBranchId createObjectFromReference(long reference) {
    return new UpBranchId(reference);
  }

  @Override
  public long getReferenceFromObject(UpBranchId o) {
    return o.getNativeReference();
  }
}
