/*
 * Mutable option holder for a download task: either the shared PAYLOAD instance or a preview built
 * with chained setters. Sizes and pages that are never set stay at -1. The first call to
 * getNativeReference turns the current values into a native peer, and every later call reuses that
 * peer.
 */
package valvavan.hapi.downloader;

import com.valvavan.core.UpArray;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import valvavan.core.UpNativeException;

/**
 * Specifies the download options. Unset values are passed as undefined.
 * 
 */
public final class UpDownloaderLoadTask$Options {

	private final boolean isPreview;
	private UpRuntimeObjectNativePeer peer;

	private static final int UNDEFINED = -1;

	private int width = UNDEFINED;
	private int height = UNDEFINED;

	private final UpArray<String> mimeTypes = UpArray.newGenericArray();

	private int startPage = UNDEFINED;
	private int endPage = UNDEFINED;

	/**
	 * Shared by every payload download, so a setter call on it would affect all of them.
	 */
	public final static UpDownloaderLoadTask$Options PAYLOAD = new UpDownloaderLoadTask$Options(false);

	private UpDownloaderLoadTask$Options(boolean isPreview) {
		this.isPreview = isPreview;
	}

	public final static UpDownloaderLoadTask$Options createPreview() {
		return new UpDownloaderLoadTask$Options(true);
	}

	/**
	 * Zero or negative sizes are ignored, so size(0, 200) keeps width undefined and sets height to
	 * 200.
	 */
	public UpDownloaderLoadTask$Options size(int w, int h) {
		if (w > 0) {
			width = w;
		}
		if (h > 0) {
			height = h;
		}
		return this;
	}

	/**
	 * Each call appends another MIME type rather than replacing the previous one; null is skipped.
	 */
	public UpDownloaderLoadTask$Options outputType(String mimeType) {
		if (mimeType != null) {
			mimeTypes.add(mimeType);
		}
		return this;
	}

	/**
	 * Page zero is accepted; only negative values are ignored, which leaves the field at -1.
	 */
	public UpDownloaderLoadTask$Options startPage(int startPage) {
		if (startPage >= 0) {
			this.startPage = startPage;
		}

		return this;
	}

	public UpDownloaderLoadTask$Options endPage(int endPage) {
		if (endPage >= 0) {
			this.endPage = endPage;
		}

		return this;
	}

	private static String getDefinedValue(int n) {
		return n == UNDEFINED ? "UNDEFINED" : Integer.toString(n);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Options: [ ");
		sb.append("isPreview:").append(isPreview);
		if (isPreview) {
			sb.append(", ");
			sb.append("width: ").append(getDefinedValue(width));
			sb.append(", ");
			sb.append("height ").append(getDefinedValue(height));
			sb.append(", ");
			sb.append("startPage ").append(getDefinedValue(startPage));
			sb.append(", ");
			sb.append("endPage ").append(getDefinedValue(endPage));
			sb.append(", ");

			sb.append("mimeTypes:[");
			for (String mimeType : mimeTypes) {
				sb.append(mimeType).append(" ");
			}
			sb.append("]");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Synchronized so that concurrent callers create only one peer; setter changes made after the
	 * first call do not reach the existing native peer.
	 */
	final synchronized long getNativeReference() {
		if (peer == null) {
			final long nativeReference = createNative(isPreview,
			    UpDownloaderLoadTask.getNativePeerReference(mimeTypes),
			    width,
			    height,
			    startPage,
			    endPage);
			if (nativeReference == 0L)
				throw new UpNativeException("Cannot create UpDownloader.Options");

			peer = new UpRuntimeObjectNativePeer(nativeReference, this);
		}
		return peer.getNativeReference();
	}

	private static native long createNative(boolean isPreview,
	    long mimeTypes,
	    int width,
	    int height,
	    int startPage,
	    int endPage);
}
