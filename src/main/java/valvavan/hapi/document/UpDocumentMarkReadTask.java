/*
 * Wraps a native task that records a document as read from a view. create requires a document and
 * a source view, converts them and the read context into native handles and builds the task
 * natively. As with the other document tasks, a static factory lets the native object registry map
 * handles to task objects. registerTaskDelegate forwards the task handle and the queue manager to
 * native code.
 */
package valvavan.hapi.document;

import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeObjectRegistry;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.UpViewId;

public final class UpDocumentMarkReadTask extends AbstractUpDocumentTask {
  
  static {
    // Runs once at class initialization; the registry uses it to convert between mark-read tasks
    // and their handles.
    NativeObjectRegistry.getInstance().registerFactory(UpDocumentMarkReadTask.class, new NativeObjectFactory<UpDocumentMarkReadTask>() {
      
      @Override
      public long getReferenceFromObject(UpDocumentMarkReadTask markReadTask) {
        return markReadTask.getNativeReference();
      }
      @Override
      public UpDocumentMarkReadTask createObjectFromReference(long sys) {
        return new UpDocumentMarkReadTask(sys);
      }
    });
  }
  
  UpDocumentMarkReadTask(long sys) {
    super(sys);
  }
  
  public static UpDocumentMarkReadTask create(UpDocument docToRead, 
      UpViewId srcViewId,
      UpTaskContext.ReadContext readContext) {
    if (docToRead == null) {
      throw new IllegalArgumentException("document cannot be null");
    }
    if(srcViewId == null) {
      throw new IllegalArgumentException("sourceViewId cannot be null");
    }
    
    long docSys = getDocumentNativeReference(docToRead);
    long srcViewIdSys = getUpIdNativeReference(srcViewId);
    // A ReadContext is passed where an UpTaskContext is taken, so a null read context gives handle
    // 0.
    long contextSys = getContextNativeReference(readContext);
    
    // Handles go in the order document, source view, zero, context.
    long task = createNative(docSys, srcViewIdSys, 0,  contextSys);
    return new UpDocumentMarkReadTask(task);
  }

  @Override
  protected long registerTaskDelegate(UpTaskQueueManager manager, long taskSys) {
    return registerTaskDelegateNative(taskSys, manager);
  }
  
  private static native long createNative(long taskSys, long srcViewIdSys, long destViewIdSys, long contextSys);

  private static native long registerTaskDelegateNative(long taskSys, UpTaskQueueManager manager);
}
