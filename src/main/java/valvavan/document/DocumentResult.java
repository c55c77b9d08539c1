/*
 * A search hit: metadata values keyed by MetadataKey, plus the matched document, the view it came
 * from and its three ids.
 */
package valvavan.document;

import valvavan.core.TypedMap;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

public interface DocumentResult extends TypedMap<MetadataKey, Object> {

    public UpDocument getDocument();

    public ViewId getViewId();

    public DocumentId getDocumentId();

    public RevisionId getRevisionId();

    public BranchId getBranchId();

}
