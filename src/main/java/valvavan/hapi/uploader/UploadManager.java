package valvavan.hapi.uploader;

import com.valvavan.util.AppLog;

import java.io.File;
import java.util.Map;

import valvavan.hapi.UpService;
import valvavan.hapi.UpServiceFactory;
import valvavan.hapi.UpTask;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskObserver;
import valvavan.hapi.UpTaskQueue;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;
import valvavan.hapi.queries.MetadataKey;

/**
 * <p/>
 * Class <code>UploadManager</code> represents to manage file uploads. The callers can
 * upload a file with/without metadata context and setting a listener
 * to know the status of upload.
 * </p>
 *
 * @see TaskStatusListener
 * @see valvavan.hapi.UpTaskContext
 */
public final class UploadManager extends UpService {

    /**
     * Log tag used by the observer callbacks.
     */
    static final String TAG = UploadManager.class.getSimpleName();

    /**
     * Name of the single queue that each UploadManager creates in its constructor.
     */
    private static final String UPLOAD_QUEUE_NAME = "upload_queue";
    private UpTaskQueue<UpUploadFileTask> queue;
    private UpTaskQueueManager mgr;
    private UpTaskObserver<UpUploadFileTask> uploadTaskObserver;

    static {

        // Registers how the Valvavan service builds an UploadManager. It runs once, when the class
        // is loaded.
        registerServiceFactory(UploadManager.class, new UpServiceFactory<UploadManager>() {
            @Override
            protected UploadManager createService(Valvavan service) {
                return new UploadManager(service);
            }
        });

    }

    UploadManager(Valvavan service) {
        super(service);
        // The queue manager has to be fetched first, because the upload queue is created from it.
        mgr = service.getService(UpTaskQueueManager.class);
        // The queue accepts UpUploadFileTask only, matching the observer type used in
        // setUploadTaskListener.
        queue = mgr.createQueue(
                UpUploadFileTask.class,
                0L,
                UPLOAD_QUEUE_NAME);
    }

    /**
     * Request to upload a document without place into other view.
     *
     * @param filePath   the file to upload.
     *                   A new document with that file is created during upload.
     * @param metadata   the document metadata.
     * @param targetView the destination for the file.
     * @param context    the upload context.
     * @return task for upload file to server
     */
    public UpUploadFileTask upload(File filePath, Map<MetadataKey, Object> metadata, UpViewId targetView, UpTaskContext.UploadContext context) {
        // No source view is given here, so the caller's context always reaches the task.
        return uploadToView(filePath, metadata, targetView, null, context);
    }

    /**
     * Creates an upload task for the given file and adds it to the upload queue.
     * <p/>
     * The <code>targetViewId</code> is currently not used. If <code>sourceViewId</code>
     * is non-null, the task is created without a context.
     *
     * @param filePath       the file to upload.
     *                       A new document with that file is created during upload.
     * @param metadata       the document metadata.
     * @param targetViewId   the destination for the file.
     * @param sourceViewId   the view ID representing the initial location
     *                       of the file to be uploaded, or <code>null</code>.
     * @param context        the task context.
     * @return task for upload file to server
     */
    public UpUploadFileTask uploadToView(File filePath, Map<MetadataKey, Object> metadata, UpViewId targetViewId,
                                         UpViewId sourceViewId, UpTaskContext context) {

        UpUploadFileTask uploadFileTask;
        if(sourceViewId != null) {
            //TODO: This is incorrect and incomplete.
            uploadFileTask = UpUploadFileTask.create(filePath, metadata, null);
        } else {
            uploadFileTask = UpUploadFileTask.create(filePath, metadata, context);
        }
        // The task is added to the queue before it is returned, so callers always receive a task
        // that is already queued.
        queue.addTask(uploadFileTask);
        return uploadFileTask;
    }

    /**
     * Use this method to set the task observer. This helps to monitor the upload task
     * status.
     *
     * @param listener the listener notified of upload task changes, may be null
     */
    public void setUploadTaskListener(final TaskStatusListener listener) {
        // Only one observer is kept at a time. The previous one is removed first, so each event is
        // not delivered twice.
        if (uploadTaskObserver != null) {
            queue.removeTaskObserver(UpUploadFileTask.class, uploadTaskObserver);
        }

        // A new observer is installed even when listener is null, so task events are still logged.
        this.uploadTaskObserver = new UpTaskObserver<UpUploadFileTask>() {
            @Override
            public void onTaskFailed(UpUploadFileTask task, Exception e) {
                AppLog.d(TAG,"task : " + task.getClass().getSimpleName() + " FAILED "+ e);
                // The listener is optional, so every callback checks it for null before
                // forwarding.
                if (listener != null) {
                    listener.onTaskFailed(task, e);
                }
            }

            @Override
            public void onTaskStateChanged(UpUploadFileTask task, UpTask.State state) {
                AppLog.d(TAG,"task CHANGED! task : " + task.getClass().getSimpleName() + " - state : " + state);
                if (listener != null) {
                    listener.onTaskStateChanged(task, state);
                }
            }

            @Override
            public void onTaskCompleted(UpUploadFileTask task) {
                AppLog.d(TAG,"task : " + task.getClass().getSimpleName() + " COMPLETED! ");
                if (listener != null) {
                    listener.onTaskCompleted(task);
                }
            }
        };

        queue.addTaskObserver(uploadTaskObserver);
    }

    /**
     * Receives the events of upload tasks in this manager's queue. Each callback gets the task
     * that raised the event.
     */
    public interface TaskStatusListener {

        /**
         * This callback is called when Upload File Task fails.
         * @param task the failed task
         * @param e the failure
         */
        void onTaskFailed(UpUploadFileTask task, Exception e);

        /**
         * This callback is triggered on the changes to UPLOAD File Task's state
         * @param task the task
         * @param state the new state
         */
        void onTaskStateChanged(UpUploadFileTask task, UpTask.State state);

        /**
         * This callback is triggered when Upload File Task completes
         * @param task the completed task
         */
        void onTaskCompleted(UpUploadFileTask task);
    }
}
