/*
 * Stands in for the natives of valvavan.tasks.CopyDocumentTask: copies a document into a view.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.CopyDocumentTask")
public class ShadowCopyDocumentTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId,
      boolean mergeWithExisting, long ctx) {
    Task t = TaskNatives.make(Task.Kind.COPY, viewId, docId, revId, branchId, ctx);
    t.flag = mergeWithExisting;
    return Handles.put(t);
  }

  @Implementation protected static byte[] nGetCreatedDocId(long task) { return TaskNatives.createdDocId(task); }
  @Implementation protected static byte[] nGetCreatedRevId(long task) { return TaskNatives.createdRevId(task); }
  @Implementation protected static byte[] nGetCreatedBranchId(long task) { return TaskNatives.createdBranchId(task); }
}
