/*
 * Accessor installed by UpDocument that gives code outside the package a document's native
 * reference, its three ids and their native references. The reference getters return 0 for a null
 * document. The id getters read the field directly and so throw NullPointerException for a null
 * document.
 */
package valvavan.hapi;

import com.valvavan.hapi.UpDocumentAccessor;
import com.valvavan.hapi.UpIdAccessor;

final class UpDocument$2 extends UpDocumentAccessor {
  private final UpIdAccessor upIdAccessor = UpIdAccessor.getInstance();

  @Override
  public long getNativeReference(UpDocument doc) {
    return doc != null ? doc.peer.getNativeReference() : 0;
  }

  @Override
  public long getDocumentIdReference(UpDocument doc) {
    // Each id reference goes through UpIdAccessor, so it is the id's own native object, not one
    // derived from the document.
    return doc != null ? upIdAccessor.getNativeReference(doc.docId) : 0;
  }

  @Override
  public UpDocumentId getDocumentId(UpDocument doc) {
    return doc.docId;
  }

  @Override
  public long getRevisionIdReference(UpDocument doc) {
    return doc != null ? upIdAccessor.getNativeReference(doc.revId) : 0;
  }

  @Override
  public UpRevisionId getRevisionId(UpDocument doc) {
    return doc.revId;
  }

  @Override
  public long getBranchIdReference(UpDocument doc) {
    return doc != null ? upIdAccessor.getNativeReference(doc.branchId) : 0;
  }

  @Override
  public UpBranchId getBranchId(UpDocument doc) {
    return doc.branchId;
  }
}
