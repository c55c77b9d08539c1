/*
 * Blocking download service that builds UpDownloaderLoadTask objects, queues them and waits for
 * their chunks. Preview requests go to one queue created in the constructor and full payload
 * requests go to another. Each public method waits on the task's get() and rewraps any failure as
 * UpException.
 */
package valvavan.hapi.downloader;

import java.util.concurrent.ExecutionException;

import valvavan.chunkstores.Chunk;
import valvavan.core.UpException;
import valvavan.hapi.UpDocument;
import valvavan.hapi.UpService;
import valvavan.hapi.UpTaskQueue;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;

public final class DownloadManager extends UpService {

	private static final String PREVIEW_QUEUE_NAME = "preview_queue";
	private static final String DOWNLOAD_QUEUE_NAME = "download_queue";

	private UpTaskQueueManager mgr;
	private UpTaskQueue<UpDownloaderLoadTask> previewQueue;
	private UpTaskQueue<UpDownloaderLoadTask> downloadQueue;

	static {
		registerServiceFactory(DownloadManager.class, new DownloadManager$1());
	}

	DownloadManager(Valvavan valvavan) {
		super(valvavan);

		// The task queue manager must already be available from the Valvavan instance, because
		// both queues are created from it here.
		mgr = valvavan.getService(UpTaskQueueManager.class);
		previewQueue = mgr.createQueue(UpDownloaderLoadTask.class, 0, PREVIEW_QUEUE_NAME);
		downloadQueue = mgr.createQueue(UpDownloaderLoadTask.class, 100, DOWNLOAD_QUEUE_NAME);

	}

	public Chunk downloadPreview(final UpDocument document,
	    UpViewId viewId,
	    int width,
	    int height,
	    String outputType,
	    int pageNumber) throws UpException {
		// The same page number is used as both start and end page, so exactly one page is
		// requested; a negative page leaves both undefined.
		UpDownloaderLoadTask$Options opts = getPreviewOptions(width, height, outputType, pageNumber, pageNumber);
		final UpDownloaderLoadTask loadTask = UpDownloaderLoadTask.create(document,
		    viewId,
		    opts);
		previewQueue.addTask(loadTask);
		try {
			// This branch never runs; it only makes InterruptedException a possible throw inside
			// the try, so the multi-catch below compiles even though get() declares only
			// ExecutionException.
			if (false) {
				throw (InterruptedException) null;
			}
			return loadTask.get();
		} catch (ExecutionException | InterruptedException e) {
			throw new UpException(e);
		}
	}

	public Chunk downloadPayload(final UpDocument document,
	    UpViewId viewId) throws UpException {
		final UpDownloaderLoadTask loadTask = UpDownloaderLoadTask.create(document,
		    viewId,
		    UpDownloaderLoadTask$Options.PAYLOAD);
		downloadQueue.addTask(loadTask);
		try {
			if (false) {
				throw (InterruptedException) null;
			}
			return loadTask.get();
		} catch (ExecutionException | InterruptedException e) {
			throw new UpException(e);
		}
	}

	private static final String GIF_IMAGE_TYPE = "image/gif";
	private static final String PDF_CONTENT_TYPE = "application/pdf";

	// Previews are requested as JPEG, except for GIF sources which keep their type.
	private static UpDownloaderLoadTask$Options getPreviewOptions(int width, int height, String outputType, int startPage, int endPage) {

		// Example: "image/gif" stays GIF, while "application/pdf", "image/png" or null all become
		// "image/jpeg", since equalsIgnoreCase(null) returns false.
		String preferredImageType = "image/jpeg";

		if (!GIF_IMAGE_TYPE.equalsIgnoreCase(outputType)) {
			if (PDF_CONTENT_TYPE.equalsIgnoreCase(outputType)) {
				outputType = "image/jpeg";
			} else {
				// Any image content types will go here.
				outputType = preferredImageType;
			}
		}

		return UpDownloaderLoadTask$Options.createPreview().outputType(outputType).size(width, height)
		    .startPage(startPage).endPage(endPage);
	}
}
