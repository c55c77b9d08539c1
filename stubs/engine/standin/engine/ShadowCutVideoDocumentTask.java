/*
 * Stands in for the natives of valvavan.tasks.CutVideoDocumentTask: a new revision of a video keeping the given segments.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.CutVideoDocumentTask")
public class ShadowCutVideoDocumentTask {
  @Implementation
  protected static long nCreateCutVideoDocumentTask(long queue, byte[] documentId, byte[] revisionId,
      byte[] branchId, byte[] viewId, long[] segments, long metadataValues, long activityContext) {
    Task t = TaskNatives.make(Task.Kind.CUT_VIDEO, viewId, documentId, revisionId, branchId, activityContext);
    t.segments = segments == null ? new long[0] : segments.clone();
    TaskNatives.metadata(t, metadataValues);
    return Handles.put(t);
  }

  @Implementation protected static byte[] nGetCreatedDocId(long task) { return TaskNatives.createdDocId(task); }
  @Implementation protected static byte[] nGetCreatedRevId(long task) { return TaskNatives.createdRevId(task); }
  @Implementation protected static byte[] nGetCreatedBranchId(long task) { return TaskNatives.createdBranchId(task); }
}
