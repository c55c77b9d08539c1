/*
 * Builds a native task that applies metadata updates and deletions to an existing document, and
 * reads back the updated document after the task runs. The static create method checks its inputs
 * and converts the document, view id and upload context to native references. It turns the update
 * map and delete list into native collections keyed by each MetadataKey's long value and hands
 * everything to createNative. The Builder collects updates and deletes and calls that same create
 * method, passing null for whichever it never received. getUpdatedDocument only succeeds once the
 * task has been queued.
 */
package valvavan.hapi.document;

import com.valvavan.core.UpArray;
import com.valvavan.core.UpMap;
import com.valvavan.core.UpNumber;
import com.valvavan.hapi.DocumentAccess;
import com.valvavan.hapi.UploadContextAccess;
import com.valvavan.hapi.ViewIdAccess;
import com.valvavan.util.QueryRegistry;
import com.valvavan.util.ReferenceConverterRegistry;

import java.util.List;
import java.util.Map;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext$UploadContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;
import valvavan.hapi.queries.MetadataKey;

/**
 * Causes a document to be updated with new metadata.
 *
 */
public final class UpDocumentUpdateMetadataTask extends AbstractUpDocumentTask {

	static {
		// Registered when the class loads, so that native references of this type can be turned
		// back into Java task objects through UpDocumentUpdateMetadataTask$1.
		ReferenceConverterRegistry.getInstance().register(UpDocumentUpdateMetadataTask.class,
		    new UpDocumentUpdateMetadataTask$1());
	}

	UpDocumentUpdateMetadataTask(long reference) {
		super(reference);
	}

	/**
	 * Returns a builder to create a document update task.
	 * 
	 * @param existingDocument
	 *            the locally known document to update
	 * @param viewId
	 *            the {@link UpViewId} of the document
	 * @param uploadContext
	 *            the upload context
	 * @return a builder for the document update task
	 */
	public static UpDocumentUpdateMetadataTask$Builder create(UpDocument existingDocument,
	    UpViewId viewId,
	    UpTaskContext$UploadContext uploadContext) {
		return new UpDocumentUpdateMetadataTask$Builder(existingDocument, viewId, uploadContext);
	}

	public static UpDocumentUpdateMetadataTask create(UpDocument existingDocument,
	    UpViewId viewId,
	    Map<MetadataKey, Object> updates,
	    List<MetadataKey> deletes,
	    UpTaskContext$UploadContext uploadContext) {
		if (existingDocument == null)
			throw new IllegalArgumentException("existingDocument cannot be null");
		if (viewId == null)
			throw new IllegalArgumentException("viewId cannot be null");
		if (uploadContext == null)
			throw new IllegalArgumentException("uploadContext cannot be null");

		long documentReference = DocumentAccess.getInstance().getNativeReference(existingDocument);
		long viewIdReference = ViewIdAccess.getInstance().getNativeReference(viewId);
		long uploadContextReference = UploadContextAccess.getInstance().getNativeReference(uploadContext);

		// A null updates map becomes reference 0, while an empty map still produces an empty
		// native map; for example, a key whose getValue() is 5 mapped to "x" is stored as UpNumber
		// 5 -> "x".
		UpMap<UpNumber, Object> updatesMap = null;
		if (updates != null) {
			updatesMap = UpMap.newTypedMap(Object.class);
			for (MetadataKey metadataKey : updates.keySet()) {
				updatesMap.put(UpNumber.fromLong(metadataKey.getValue()), updates.get(metadataKey));
			}
		}
		long updatesReference = updatesMap == null ? 0 : updatesMap.toNativeReference();

		// Deletes follow the same rule: null gives reference 0, and each key in list order,
		// duplicates included, becomes an UpNumber entry.
		UpArray<UpNumber> deletesArray = null;
		if (deletes != null) {
			deletesArray = UpArray.newTypedArray(UpNumber.class);
			for (MetadataKey metadataKey : deletes) {
				deletesArray.add(UpNumber.fromLong(metadataKey.getValue()));
			}
		}
		long deletesReference = deletesArray == null ? 0 : deletesArray.toNativeReference();

		// The batch controller argument is always passed as 0 here.
		long nativeReference = createNative(documentReference,
		    viewIdReference,
		    updatesReference,
		    deletesReference,
		    0,
		    uploadContextReference);
		return new UpDocumentUpdateMetadataTask(nativeReference);
	}

	/**
	 * Obtain the updated document.
	 * 
	 * @return the updated document
	 */
	public UpDocument getUpdatedDocument() {
		long documentReference = getUpdatedDocument(getNativeReference());
		// A zero reference from native code means no updated document exists yet, and this is
		// reported as the task not having been queued.
		if (documentReference == 0) {
			throw new IllegalStateException("task hasn't been queued yet");
		}

		UpDocument documentToReturn = QueryRegistry.getInstance().getObject(documentReference,
		    UpDocument.class);
		return documentToReturn;
	}

	@Override
	protected long registerTaskDelegate(UpTaskQueueManager mgr, long nativeReference) {
		return registerDelegate(nativeReference, mgr);
	}

	private static native long createNative(long collectionId,
	    long view,
	    long updates,
	    long deletes,
	    long batchController,
	    long context);

	private static native long getUpdatedDocument(long nativeReference);

	private static native long registerDelegate(long nativeReference, UpTaskQueueManager mgr);
}
