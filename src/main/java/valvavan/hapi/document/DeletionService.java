package valvavan.hapi.document;

import com.valvavan.util.AppLog;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpService;
import valvavan.hapi.UpServiceFactory;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskObserver;
import valvavan.hapi.UpTaskQueue;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.Valvavan;

public class DeletionService extends UpService {
  private static final String TAG = DeletionService.class.getSimpleName();
  private static final String DELETION_QUEUE_NAME = "deletion_queue";
  
  static {
    // Registers a factory so that getService(DeletionService.class) can build this service. The
    // registration happens when this class is initialized.
    registerServiceFactory(DeletionService.class, new UpServiceFactory<DeletionService>() {

      @Override
      protected DeletionService createService(Valvavan valvavan) {
          return new DeletionService(valvavan);
      }
    });
  }
  
  private UpTaskQueue<UpDocumentDeleteTask> queue;
  private UpTaskQueueManager mgr;
  private UpTaskObserver<UpDocumentDeleteTask> taskObserver;

  public DeletionService(Valvavan valvavan) {
    super(valvavan);
    mgr = valvavan.getService(UpTaskQueueManager.class);
    // Each service instance asks the task queue manager for its own queue named deletion_queue.
    // The manager itself is fetched through the same Valvavan.
    queue = mgr.createQueue(UpDocumentDeleteTask.class, 100, DELETION_QUEUE_NAME);   
  }

  /**
   * Submits a task to delete the document from the account.
   * 
   * @param document   document to be deleted.
   * @param context    task context, may be null
   */
  public void delete(UpDocument document, UpTaskContext context) {
    if (document == null) {
      throw new IllegalArgumentException("UpDocument cannot be null");
    }
    
    // A null context is allowed and reaches native code as a zero reference.
    UpDocumentDeleteTask task = UpDocumentDeleteTask.create(document, context);
    // The deletion runs asynchronously through the queue. This method returns once the task is
    // enqueued.
    queue.addTask(task);
    AppLog.debug(TAG, "Deleting document :" + document +  "from account");
  }
  
  
  /**
   * Provide an observer to monitor the tasks in the queue.
   */

  public void setTaskObserver(UpTaskObserver<UpDocumentDeleteTask> taskObserver) {
    // Replaces any previous observer, so at most one observer from this service is attached at a
    // time.
    if (this.taskObserver != null) {
      queue.removeTaskObserver(UpDocumentDeleteTask.class, this.taskObserver);
    }
    this.taskObserver = taskObserver;
    queue.addTaskObserver(this.taskObserver);
  }

  /**
   * Listener for callback on delete task that was submitted by {@link DeletionService#delete(UpDocument, UpTaskContext)} method.
   * 
   * @see DeletionService#delete(UpDocument, UpTaskContext)
   */
  public interface DeletionTaskListener {
    /**
     * Callback on when the delete task is started.
     */
    void onDeleteStarted();

    /**
     * Callback on when the delete task is success.
     */

    void onDeleteSuccess();

    /**
     * Callback on when the delete task is failed.
     * 
     * @param task Instance of {@link UpDocumentDeleteTask}
     * @param e Instance of {@link Exception} with error details.
     */
    void onDeleteFailed(UpDocumentDeleteTask task, Exception e);
  }
}
