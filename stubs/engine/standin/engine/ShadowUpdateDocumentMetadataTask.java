/*
 * Stands in for the natives of valvavan.tasks.UpdateDocumentMetadataTask: a new revision with changed metadata.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registers an update-metadata task handle, copying the removal keys (null gives an empty array);
 * the created-id getters defer to TaskNatives.
 */
@Implements(className = "valvavan.tasks.UpdateDocumentMetadataTask")
public class ShadowUpdateDocumentMetadataTask {
  @Implementation
  protected static long nCreateUpdateDocumentMetadataTask(long pObject, byte[] docId, byte[] revId,
      byte[] branchId, byte[] viewId, long pMetadataMap, int[] keysToRemove, long pActivityContext) {
    Task t = TaskNatives.make(Task.Kind.UPDATE_METADATA, viewId, docId, revId, branchId, pActivityContext);
    TaskNatives.metadata(t, pMetadataMap);
    t.keysToRemove = keysToRemove == null ? new int[0] : keysToRemove.clone();
    return Handles.put(t);
  }

  @Implementation protected static byte[] nGetCreatedDocId(long task) { return TaskNatives.createdDocId(task); }
  @Implementation protected static byte[] nGetCreatedRevId(long task) { return TaskNatives.createdRevId(task); }
  @Implementation protected static byte[] nGetCreatedBranchId(long task) { return TaskNatives.createdBranchId(task); }
}
