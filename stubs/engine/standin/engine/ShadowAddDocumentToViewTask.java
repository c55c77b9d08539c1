/*
 * Stands in for the natives of valvavan.tasks.AddDocumentToViewTask: adds a document to a view (collection).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.AddDocumentToViewTask")
public class ShadowAddDocumentToViewTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, long ctx) {
    return TaskNatives.create(Task.Kind.ADD_TO_VIEW, viewId, docId, revId, branchId, ctx);
  }
}
