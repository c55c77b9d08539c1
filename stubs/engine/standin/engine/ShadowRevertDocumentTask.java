/*
 * Stands in for the natives of valvavan.tasks.RevertDocumentTask: a new revision restoring the document's original.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.RevertDocumentTask")
public class ShadowRevertDocumentTask {
  @Implementation
  protected static long nCreateRevertDocumentTask(long nativeHandle, byte[] viewId, byte[] docId,
      byte[] revId, byte[] branchId, long activityContext) {
    return TaskNatives.create(Task.Kind.REVERT, viewId, docId, revId, branchId, activityContext);
  }

  @Implementation protected static byte[] nGetCreatedDocId(long task) { return TaskNatives.createdDocId(task); }
  @Implementation protected static byte[] nGetCreatedRevId(long task) { return TaskNatives.createdRevId(task); }
  @Implementation protected static byte[] nGetCreatedBranchId(long task) { return TaskNatives.createdBranchId(task); }
}
