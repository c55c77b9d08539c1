/*
 * Converts a native reference into an UpDownloaderLoadTask with null options, or returns a task's
 * native reference, for the reference registry.
 */
package valvavan.hapi.downloader;

import com.valvavan.util.ReferenceConverter;

final class UpDownloaderLoadTask$1 implements ReferenceConverter<UpDownloaderLoadTask> {

	@Override
	public UpDownloaderLoadTask createObjectFromReference(final long reference) {
		return new UpDownloaderLoadTask(reference, null);
	}

	@Override
	public long getReferenceFromObject(final UpDownloaderLoadTask object) {
		return object.getNativeReference();
	}
}
