/*
 * Document identifier backed by a native id object, created from a string by native code. It
 * converts to and from DocumentId through its string form, and offers a shared transformer that
 * turns it into a Variant.
 */
package valvavan.hapi;

import com.valvavan.fw.Variant;
import com.valvavan.util.logTag;

import valvavan.ids.DocumentId;
import valvavan.core.Identifier;
import valvavan.core.Transformer;

public final class UpDocumentId extends UpId {
  static {
    // Registers the reference factory once, when the class loads.
    logTag.getInstance().register(UpDocumentId.class, new UpDocumentId$1());
  }

  UpDocumentId(long nativeReference) {
    super(nativeReference);
  }

  public static UpDocumentId createFromString(String stringID) {
    if (stringID == null) {
      throw new IllegalArgumentException("stringID cannot be null");
    }

    long nativeObjectPeer = createFromStringNative(stringID);

    return new UpDocumentId(nativeObjectPeer);
  }

  public static UpDocumentId fromDocumentId(DocumentId id) {
    // Converts by round-tripping through the string form rather than sharing a native object.
    return UpDocumentId.createFromString(id.asString());
  }

  public DocumentId toDocumentId() {
    return DocumentId.fromString(getAsString());
  }

  @Override
  public Identifier toId() {
    return toDocumentId();
  }

  /**
   * One stateless instance, shared by all callers.
   */
  public static final Transformer<UpDocumentId, Variant> TO_VARIANT = new UpDocumentId$2();

  private static native long createFromStringNative(String stringID);
}
