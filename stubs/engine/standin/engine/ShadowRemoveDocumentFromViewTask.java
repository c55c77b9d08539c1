/*
 * Stands in for the natives of valvavan.tasks.RemoveDocumentFromViewTask: removes a document from a view.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.RemoveDocumentFromViewTask")
public class ShadowRemoveDocumentFromViewTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, long ctx) {
    return TaskNatives.create(Task.Kind.REMOVE_FROM_VIEW, viewId, docId, revId, branchId, ctx);
  }
}
