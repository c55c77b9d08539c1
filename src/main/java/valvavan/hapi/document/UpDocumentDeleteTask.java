/*
 * Wraps a native task that deletes one document. create rejects a null document, turns the
 * document and optional context into native handles and builds the task natively. The static block
 * registers a factory mapping between native handles and task objects, and registerTaskDelegate
 * hands the task handle and the queue manager to native code.
 */
package valvavan.hapi.document;

import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeObjectRegistry;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;

public final class UpDocumentDeleteTask extends AbstractUpDocumentTask {
  
  static {
    // Runs once at class initialization so the registry can wrap a delete task handle in a new
    // UpDocumentDeleteTask.
    NativeObjectRegistry.getInstance().registerFactory(UpDocumentDeleteTask.class, new NativeObjectFactory<UpDocumentDeleteTask>() {
      
      @Override
      public long getReferenceFromObject(UpDocumentDeleteTask deleteTask) {
        return deleteTask.getNativeReference();
      }

      @Override
      public UpDocumentDeleteTask createObjectFromReference(long sys) {
        return new UpDocumentDeleteTask(sys);
      }
    });
  }
  
  UpDocumentDeleteTask(long sys) {
    super(sys);
  }
  
  public static UpDocumentDeleteTask create(UpDocument docToDelete, 
      UpTaskContext context) {
    if (docToDelete == null) {
      throw new IllegalArgumentException("document cannot be null");
    }
    
    // A null context yields handle 0 rather than an exception.
    long docSys = getDocumentNativeReference(docToDelete);
    long contextSys = getContextNativeReference(context);
    
    // The middle handle is always zero; only the document and context handles reach native code.
    long task = createNative(docSys, 0,  contextSys);
    return new UpDocumentDeleteTask(task);
  }


  @Override
  protected long registerTaskDelegate(UpTaskQueueManager manager, long taskSys) {
    return registerTaskDelegateNative(taskSys, manager);
  }
  
  private static native long createNative(long taskSys, long srcViewIdSys, long contextSys);

  private static native long registerTaskDelegateNative(long taskSys, UpTaskQueueManager manager);


}
