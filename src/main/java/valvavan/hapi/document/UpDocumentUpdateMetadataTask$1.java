/*
 * Maps between a native reference and an UpDocumentUpdateMetadataTask, wrapping a reference in a
 * new task or reading back a task's native reference.
 */
package valvavan.hapi.document;

import com.valvavan.util.ReferenceConverter;

final class UpDocumentUpdateMetadataTask$1 implements ReferenceConverter<UpDocumentUpdateMetadataTask> {

	@Override
	public UpDocumentUpdateMetadataTask createObjectFromReference(long reference) {
		return new UpDocumentUpdateMetadataTask(reference);
	}

	@Override
	public long getReferenceFromObject(UpDocumentUpdateMetadataTask object) {
		return object.getNativeReference();
	}
}
