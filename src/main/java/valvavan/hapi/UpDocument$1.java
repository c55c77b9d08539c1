/*
 * Reference factory that UpDocument registers: it wraps a native reference in a new UpDocument and
 * reads a document's peer reference back.
 */
package valvavan.hapi;

import com.valvavan.util.ReferenceFactory;

final class UpDocument$1 implements ReferenceFactory<UpDocument> {
  @Override
  public UpDocument createObjectFromReference(long peer) {
    return new UpDocument(peer);
  }

  @Override
  public long getReferenceFromObject(UpDocument object) {
    return object.peer.getNativeReference();
  }
}
