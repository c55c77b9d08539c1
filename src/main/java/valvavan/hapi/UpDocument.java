/*
 * A document revision identified by document, revision and branch ids, backed by a native document
 * object whose peer is registered with this instance. One constructor wraps an existing native
 * object and builds the three id views from the references native code returns for it. The other
 * takes id views and creates the native object from their references. serialize and deserialize
 * convert to and from the three id strings joined by ":::".
 */
package valvavan.hapi;

import com.valvavan.hapi.UpDocumentAccessor;
import com.valvavan.hapi.UpIdAccessor;
import com.valvavan.util.logTag;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.QueryRegistry;

public final class UpDocument {

  static {
    // Registers the factory and installs the accessor once, when the class loads.
    logTag.getInstance().register(UpDocument.class, new UpDocument$1());

    UpDocumentAccessor.setInstance(new UpDocument$2());
  }

  final UpRuntimeObjectNativePeer peer;

  final UpDocumentId docId;
  final UpRevisionId revId;
  final UpBranchId branchId;

  UpDocument(long coreApiObjectRef) {
    // The peer constructor throws IllegalArgumentException for a 0 reference.
    peer = new UpRuntimeObjectNativePeer(coreApiObjectRef, this);

    QueryRegistry qr = QueryRegistry.getInstance();

    // Each id is looked up from a reference that native code reads off this document object.
    docId = qr.fromReference(getDocumentId(coreApiObjectRef),
                            UpDocumentId.class);
    revId = qr.fromReference(getRevisionId(coreApiObjectRef),
                            UpRevisionId.class);
    branchId = qr.fromReference(getBranchId(coreApiObjectRef),
                               UpBranchId.class);
  }

  private UpDocument(UpDocumentId docId, UpRevisionId revId, UpBranchId branchId) {
    this.docId = docId;
    this.revId = revId;
    this.branchId = branchId;

    UpIdAccessor upIdAccessor = UpIdAccessor.getInstance();
    long nativeDocId = upIdAccessor.getNativeReference(docId);
    long nativeRevId = upIdAccessor.getNativeReference(revId);
    long nativeBranchId = upIdAccessor.getNativeReference(branchId);

    // The native document is built from the ids' own native references, which is why the id views
    // are resolved first.
    long nativeReference = createNative(nativeDocId, nativeRevId, nativeBranchId);
    peer = new UpRuntimeObjectNativePeer(nativeReference, this);
  }

  /**
   * Cached hash; 0 means not computed yet.
   */
  private int hashCode = 0;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o instanceof UpDocument) {
      UpDocument doc = (UpDocument) o;

      // docId is compared without a null check. A null revId or branchId on this side makes a
      // different document unequal, even if the other one's field is null too.
      return docId.equals(doc.docId) &&
          revId != null && revId.equals(doc.revId) &&
          branchId != null && branchId.equals(doc.branchId);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // All fields are final, so the cached value stays valid. A result of exactly 0 is simply
    // recomputed on each call.
    if (hashCode == 0) {
      int result = (docId != null ? docId.hashCode() : 0);
      result = 31 * result + (revId != null ? revId.hashCode() : 0);
      result = 31 * result + (branchId != null ? branchId.hashCode() : 0);
      hashCode = result;
    }

    return hashCode;
  }

  /**
   * All three ids are required here, unlike the reference-based constructor.
   */
  public static UpDocument fromRevision(UpDocumentId docId, UpRevisionId revId, UpBranchId branchId) {
    if (docId == null) {
      throw new IllegalArgumentException("docId cannot be null");
    }

    if (revId == null) {
      throw new IllegalArgumentException("revId cannot be null");
    }

    if (branchId == null) {
      throw new IllegalArgumentException("branchId cannot be null");
    }

    return new UpDocument(docId, revId, branchId);
  }

  public UpDocumentId getDocId() {
    return docId;
  }

  public UpRevisionId getRevId() {
    return revId;
  }

  public UpBranchId getBranchId() {
    return branchId;
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("UpDocument[id: ");
    // Only revId and branchId are null-checked here; docId is assumed present.
    buff.append(docId.getAsString());
    if (revId != null) {
      buff.append(", rev: ");
      buff.append(revId.getAsString());
    }
    if (branchId != null) {
      buff.append(", branch: ");
      buff.append(branchId.getAsString());
    }

    buff.append("]");
    return buff.toString();
  }

  public String serialize() {
    return docId.getAsString() + ":::" +
        revId.getAsString() + ":::" +
        branchId.getAsString();
  }

  public static UpDocument deserialize(String str) {
    // "a:::b:::c" splits into three parts. An id string that contains ":::" yields more parts and
    // is rejected. split drops trailing empty strings, so "a:::b:::" gives two parts and is also
    // rejected.
    String[] tuple = str.split(":::");
    if (tuple.length != 3) {
      throw new IllegalArgumentException("Provided serialized doc is invalid");
    }

    return fromRevision(UpDocumentId.createFromString(tuple[0]),
                        UpRevisionId.createFromString(tuple[1]),
                        UpBranchId.createFromString(tuple[2]));
  }

  private static native long getDocumentId(long nativePeer);
  private static native long getRevisionId(long nativePeer);
  private static native long getBranchId(long nativePeer);

  private static native long createNative(long docId, long revId, long branchId);
}
