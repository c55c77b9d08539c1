/*
 * Native-backed download task that delivers a single Chunk to a blocking caller. create checks its
 * arguments, builds native references for the document, view id and options, and wraps the
 * resulting task. When the native side finishes it calls downloadTaskCompletedCallback. That
 * callback finds the task by id, resolves the chunk, stores it via LoadTaskAccess under the task's
 * monitor and fires the result event. get() waits on the task's lock until the chunk arrives.
 */
package valvavan.hapi.downloader;

import com.valvavan.core.NumberConverter;
import com.valvavan.hapi.DocumentAccess;
import com.valvavan.hapi.TaskManagerAccess;
import com.valvavan.hapi.ViewIdAccess;
import com.valvavan.hapi.access.LoadTaskAccess;
import com.valvavan.util.AppLog;
import com.valvavan.util.QueryRegistry;
import com.valvavan.util.ReferenceConverterRegistry;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import valvavan.chunkstores.Chunk;
import valvavan.core.UpRuntimeObject;
import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTask;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * Task that downloads a chunk of a document. The {@link #get()} method blocks
 * until the task completes.
 *
 */
public final class UpDownloaderLoadTask extends UpAbstractDownloaderTask implements Future<Chunk> {

	private final UpDownloaderLoadTask$Options options;
	private Chunk chunk;

	static {
		// Registers the reference converter and installs the accessor that the completion callback
		// uses to call setChunk.
		ReferenceConverterRegistry.getInstance().register(UpDownloaderLoadTask.class, new UpDownloaderLoadTask$1());

		LoadTaskAccess.setInstance(new UpDownloaderLoadTask$2());
	}

	public static UpDownloaderLoadTask create(final UpDocument document,
	    final UpViewId viewId,
	    final UpDownloaderLoadTask$Options options) {
		if (document == null)
			throw new IllegalArgumentException("document cannot be null");
		if (viewId == null)
			throw new IllegalArgumentException("viewId cannot be null");
		if (options == null)
			throw new IllegalArgumentException("options cannot be null");

		final long documentReference = DocumentAccess.getInstance().getNativeReference(document);
		final long viewIdReference = ViewIdAccess.getInstance().getNativeReference(viewId);
		// Creating the task brings the options' native peer into existence if it does not exist
		// yet, which fixes the option values at this point.
		final long optionsReference = options.getNativeReference();
		final long nativeReference = createNative(documentReference, viewIdReference, optionsReference);
		return new UpDownloaderLoadTask(nativeReference, options);
	}

	UpDownloaderLoadTask(final long nativeReference, final UpDownloaderLoadTask$Options options) {
		super(nativeReference);
		this.options = options;
	}

	public UpDownloaderLoadTask$Options getOptions() {
		return options;
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public Chunk get() throws ExecutionException {
		// A chunk that is already stored means the task has completed, so no wait is needed.
		if (chunk == null) {
			waitOnLock();
		}
		// If the chunk is still null after waking, the download delivered no chunk, and the task's
		// error becomes the cause.
		if (chunk == null) {
			throw new ExecutionException(getError());
		}
		return chunk;
	}

	@Override
	public Chunk get(final long timeout, final TimeUnit unit) {
		return null;
	}

	/**
	 * The field is set before notifyOnLock so that a waiting get() sees the chunk when it wakes.
	 */
	final void setChunk(final Chunk chunk) {
		this.chunk = chunk;
		notifyOnLock();
	}

	@Override
	protected long registerTaskDelegate(final UpTaskQueueManager mgr, final long nativeReference) {
		return registerDelegate(nativeReference, mgr);
	}

	// Called from native code when a download task completes.
	@SuppressWarnings("unused")
	private static void downloadTaskCompletedCallback(final UpTaskQueueManager mgr,
	    final long taskId,
	    final long chunkReference) {
		final TaskManagerAccess taskMgr = TaskManagerAccess.getInstance();
		final UpTask task = taskMgr.getTaskForID(mgr, taskId);
		if (task instanceof UpDownloaderLoadTask) {
			UpDownloaderLoadTask downloaderTask = (UpDownloaderLoadTask)task;

			Chunk chunk = null;
			// A zero reference means no chunk, which later makes get() throw ExecutionException.
			if (chunkReference != 0) {
				chunk = QueryRegistry.getInstance().getObject(chunkReference, Chunk.class);
			}

			// The chunk is stored under the task's monitor before listeners are told of the
			// result.
			synchronized (task) {
				LoadTaskAccess.getInstance().setChunk(downloaderTask, chunk);
			}
			taskMgr.fireTaskResultReceived(mgr, UpDownloaderLoadTask.class, downloaderTask, chunk);
		} else {
			// Unknown ids, or tasks of another type, are only logged; no task is completed.
			AppLog.error(UpDownloaderLoadTask.class,
			    "cannot find task for id: " + taskId + ", or task is of wrong type: " + task);
		}
	}

	static long getNativePeerReference(final UpRuntimeObject object) {
		final long nativePeerReference = NumberConverter.getInstance().referenceOf(object);
		return nativePeerReference;
	}

	private static native long createNative(long document, long viewId, long options);

	private static native long registerDelegate(long downloaderTask, UpTaskQueueManager instance);
}
