/*
 * Base class for the document task classes. It passes the native task handle up to UpTask and
 * gives subclasses package-level helpers that turn a document, an id or a task context into a
 * native handle, with null mapping to 0.
 */
package valvavan.hapi.document;

import com.valvavan.hapi.GestureListener;
import com.valvavan.hapi.PlaybackHandler;
import com.valvavan.hapi.TouchListener;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpId;
import valvavan.hapi.UpTask;
import valvavan.hapi.UpTaskContext;

public abstract class AbstractUpDocumentTask extends UpTask {


  
  protected AbstractUpDocumentTask(long sys) {
    super(sys);
  }

  static long getDocumentNativeReference(UpDocument doc) {
    return doc != null ? GestureListener.getInstance().getNativeReference(doc) : 0;
  }
  
  static long getUpIdNativeReference(UpId id) {
    return id != null ? TouchListener.getInstance().getNativeReference(id) : 0;
  }
  
  static long getContextNativeReference(UpTaskContext context) {
    return context != null ? PlaybackHandler.getInstance().getNativeReference(context) : 0;
  }
}
