package valvavan.hapi.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext$UploadContext;
import valvavan.hapi.UpViewId;
import valvavan.hapi.queries.MetadataKey;

/**
 * Collects metadata changes. Nothing reaches native code until build().
 */
public class UpDocumentUpdateMetadataTask$Builder {

	private final UpDocument existingDocument;
	private final UpViewId viewId;
	private final UpTaskContext$UploadContext uploadContext;
	/**
	 * These stay null until the first accepted entry, so an untouched builder sends 0 for both.
	 */
	private Map<MetadataKey, Object> updates;
	private List<MetadataKey> deletes;

	UpDocumentUpdateMetadataTask$Builder(UpDocument existingDocument,
	    UpViewId viewId,
	    UpTaskContext$UploadContext uploadContext) {
		this.existingDocument = existingDocument;
		this.viewId = viewId;
		this.uploadContext = uploadContext;
	}

	/**
	 * Set a metadata field to update in the document. Null keys or values are ignored.
	 * 
	 * @param key
	 *          the metadata field to set
	 * @param value
	 *          the value to update the metadata field for the document with
	 */
	public UpDocumentUpdateMetadataTask$Builder update(MetadataKey key, Object value) {
		if (key != null && value != null) {
			if (updates == null) {
				this.updates = new HashMap<>();
			}
			// Calling update again with the same key replaces the earlier value.
			updates.put(key, value);
		}
		return this;
	}

	/**
	 * Remove a metadata field from the document. A null key is ignored.
	 * 
	 * @param key
	 *          the metadata field to delete
	 */
	public UpDocumentUpdateMetadataTask$Builder delete(MetadataKey key) {
		if (key != null) {
			if (deletes == null) {
				this.deletes = new ArrayList<>();
			}
			// Duplicate keys are kept, and each one is sent.
			deletes.add(key);
		}
		return this;
	}

	/**
	 * The constructor does not check its arguments, so a null document, view id or upload context
	 * is only reported here, as IllegalArgumentException.
	 */
	public UpDocumentUpdateMetadataTask build() {
		return UpDocumentUpdateMetadataTask.create(existingDocument, viewId, updates, deletes, uploadContext);
	}
}
