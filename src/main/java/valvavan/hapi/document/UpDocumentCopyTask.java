/*
 * Wraps a native task that copies a document into a destination view. create rejects a null
 * document or view, turns the document, view and optional context into native handles, builds the
 * task natively and wraps the returned handle. The static block registers a factory so the native
 * object registry can map between handles and task objects. After queueing, getCreatedDocument
 * reads back the copy's new document.
 */
package valvavan.hapi.document;

import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeObjectRegistry;
import com.valvavan.util.QueryRegistry;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

/**
 * Task to represent a copy operation for a document.  
 * <p>
 * This task can also be used to query for the UpDocument resulting from the 
 * copy once the UpDocumentCopyTask has been queued.
 */
public final class UpDocumentCopyTask extends AbstractUpDocumentTask {

  
  static {
    // Runs once when the class is initialized; the two methods convert a task to its handle and
    // wrap a handle in a new task object.
    NativeObjectRegistry.getInstance().registerFactory(UpDocumentCopyTask.class, new NativeObjectFactory<UpDocumentCopyTask>() {
      
      @Override
      public long getReferenceFromObject(UpDocumentCopyTask copyTask) {
        return copyTask.getNativeReference();
      }

      @Override
      public UpDocumentCopyTask createObjectFromReference(long sys) {
        return new UpDocumentCopyTask(sys);
      }
    });
  }
  
  UpDocumentCopyTask(long sys) {
    super(sys);
  }
  /**
   * Copies UpDocument to destination view.
   */
  public static UpDocumentCopyTask create(UpDocument docToCopy, 
      UpViewId destViewId,
      UpTaskContext context) {
    if (docToCopy == null) {
      throw new IllegalArgumentException("document cannot be null");
    }
    if(destViewId == null) {
      throw new IllegalArgumentException("sourceViewId cannot be null");
    }
    
    
    // The document and view were checked non-null above, so only a null context becomes handle 0
    // here.
    long docSys = getDocumentNativeReference(docToCopy);
    long destSys = getUpIdNativeReference(destViewId);
    long contextSys = getContextNativeReference(context);
    
    // Passes the document handle, the destination view handle, a zero handle and the context
    // handle, in that order.
    long task = createNative(docSys, destSys, 0, contextSys);
    return new UpDocumentCopyTask(task);
  }

  @Override
  protected long registerTaskDelegate(UpTaskQueueManager manager, long taskSys) {
    return registerTaskDelegateNative(taskSys, manager);
  }
  
  /**
   * A zero handle raises IllegalStateException, which the message ties to a task not yet queued.
   * Any other handle is mapped by QueryRegistry to an UpDocument.
   */
  public UpDocument getCreatedDocument() {
    long docIdSys = getCreatedDocumentNative(getNativeReference());
    if(docIdSys == 0) {
      throw new IllegalStateException("task hasn't been queued yet");
    }
    
    QueryRegistry qr = QueryRegistry.getInstance();
    return qr.getObject(docIdSys, UpDocument.class);   
  }

  private static native long createNative(long taskSys, long destViewIdSys, long docSys, long contextSys);
  
  private static native long registerTaskDelegateNative(long taskSys, UpTaskQueueManager manager);
  
  private static native long getCreatedDocumentNative(long taskSys);

}
