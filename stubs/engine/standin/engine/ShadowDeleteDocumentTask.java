/*
 * Stands in for the natives of valvavan.tasks.DeleteDocumentTask: deletes a document from the user's views.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.DeleteDocumentTask")
public class ShadowDeleteDocumentTask {
  @Implementation
  protected static long nCreate(long q, byte[] docId, byte[] revId, byte[] branchId, long ctx) {
    return TaskNatives.create(Task.Kind.DELETE_DOCUMENT, null, docId, revId, branchId, ctx);
  }
}
