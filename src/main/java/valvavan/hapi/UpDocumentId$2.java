/*
 * Transformer behind UpDocumentId.TO_VARIANT: it converts the id to a DocumentId and wraps that in
 * a Variant.
 */
package valvavan.hapi;

import com.valvavan.fw.Variant;

import valvavan.core.Transformer;

final class UpDocumentId$2 implements Transformer<UpDocumentId,Variant> {
  @Override
  public Variant call(UpDocumentId upID) {
    return Variant.of(upID.toDocumentId());
  }
}
