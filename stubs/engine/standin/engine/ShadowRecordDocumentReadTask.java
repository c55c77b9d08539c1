/*
 * Stands in for the natives of valvavan.tasks.RecordDocumentReadTask: records that the user read a document.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.RecordDocumentReadTask")
public class ShadowRecordDocumentReadTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, long ctx) {
    return TaskNatives.create(Task.Kind.RECORD_READ, viewId, docId, revId, branchId, ctx);
  }
}
