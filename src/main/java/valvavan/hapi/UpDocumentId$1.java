/*
 * Reference factory that UpDocumentId registers: it wraps a native reference in a new UpDocumentId
 * and reads an id's reference back.
 */
package valvavan.hapi;

import com.valvavan.util.ReferenceFactory;

final class UpDocumentId$1 implements ReferenceFactory<UpDocumentId> {
  @Override
  public UpDocumentId createObjectFromReference(long reference) {
    return new UpDocumentId(reference);
  }

  @Override
  public long getReferenceFromObject(UpDocumentId o) {
    return o.getNativeReference();
  }
}
