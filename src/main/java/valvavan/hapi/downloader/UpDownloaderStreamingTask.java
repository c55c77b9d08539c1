/*
 * Downloader task that reports Chunk progress to observers instead of returning a result. Calls to
 * add, remove and fire observers are forwarded to a ProgressObservableSupport held by each task.
 * No native delegate is registered, so registerTaskDelegate returns 0.
 */
package valvavan.hapi.downloader;

import com.valvavan.hapi.ProgressObservableSupport;

import valvavan.chunkstores.Chunk;
import valvavan.hapi.UpProgressObservable;
import valvavan.hapi.UpTaskProgressObserver;
import valvavan.hapi.UpTaskQueueManager;

public class UpDownloaderStreamingTask extends UpAbstractDownloaderTask implements
		UpProgressObservable<UpDownloaderStreamingTask, Chunk> {

	/**
	 * Each task keeps its own observer support; fireProgressUpdated passes the manager, task and
	 * chunk straight to it.
	 */
	private final ProgressObservableSupport<UpDownloaderStreamingTask, Chunk> progressObservableSupport = new ProgressObservableSupport<>();

	private UpDownloaderStreamingTask(long reference) {
		super(reference);
	}

	@Override
	protected long registerTaskDelegate(UpTaskQueueManager mgr, long nativeReference) {
		// no native delegate is registered for this task
		return 0;
	}

	@Override
	public void addProgressObserver(UpTaskProgressObserver<UpDownloaderStreamingTask, Chunk> observer) {
		progressObservableSupport.addProgressObserver(observer);
	}

	@Override
	public void removeProgressObserver(UpTaskProgressObserver<UpDownloaderStreamingTask, Chunk> observer) {
		progressObservableSupport.removeProgressObserver(observer);
	}

	@Override
	public void fireProgressUpdated(UpTaskQueueManager mgr,
	                                UpDownloaderStreamingTask task,
	                                Chunk progress) {
		progressObservableSupport.fireProgressUpdated(mgr, task, progress);
	}
}
