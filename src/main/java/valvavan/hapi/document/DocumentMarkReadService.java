package valvavan.hapi.document;

import com.valvavan.util.AppLog;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpService;
import valvavan.hapi.UpServiceFactory;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueue;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;

public class DocumentMarkReadService extends UpService {
  private static final String TAG = DocumentMarkReadService.class.getSimpleName();
  private static final String MARK_READ_QUEUE_NAME = "mark_document_read_queue";
  
  static {
    // Registers the factory used by getService(DocumentMarkReadService.class). Instances are built
    // only through it, since the constructor is package-private.
    registerServiceFactory(DocumentMarkReadService.class, new UpServiceFactory<DocumentMarkReadService>() {

      @Override
      protected DocumentMarkReadService createService(Valvavan valvavan) {
          return new DocumentMarkReadService(valvavan);
      }
    });
  }

  private UpTaskQueue<UpDocumentMarkReadTask> markReadQueue;
  private UpTaskQueueManager mgr;


  DocumentMarkReadService(Valvavan valvavan) {
    super(valvavan);
    mgr = valvavan.getService(UpTaskQueueManager.class);    
    // Each service instance creates its own queue named mark_document_read_queue.
    markReadQueue = mgr.createQueue(UpDocumentMarkReadTask.class, 0, MARK_READ_QUEUE_NAME);
  }

  /**
   * Submits a task that registers the read of a document.
   * 
   * @param document  The document which is read by the user 
   * @param viewId    The view viewed by user
   * @param readContext context of the read; a default file read context is used if null
   */
  public void markRead(UpDocument document, UpViewId viewId, UpTaskContext.ReadContext readContext) {
    if (document == null) {
      throw new IllegalArgumentException("document cannot be null");
    }
    if (viewId == null) {
      throw new IllegalArgumentException("srcViewId cannot be null");
    }
    // Without a read context, a FILE-category context is used with 0 and every other field null.
    UpTaskContext.ReadContext context = readContext != null
        ? readContext :
          UpTaskContext.createReadContext(UpTaskContext.Category.FILE, 0l, null, null, null, null, null, null, null);
    UpDocumentMarkReadTask task = UpDocumentMarkReadTask.create(document, viewId,  context);
    // The read is registered asynchronously by the queue. This method returns once the task is
    // enqueued.
    markReadQueue.addTask(task);
    AppLog.debug(TAG, "ReadTask submitted for document :" + document +  "\n\n from View : " + viewId.getAsString());
  }

}
