/*
 * Stands in for the natives of valvavan.tasks.AbstractUploadTask: the ids of the document an upload creates (known once queued).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.AbstractUploadTask")
public class ShadowAbstractUploadTask {
  @Implementation protected static byte[] nGetCreatedDocId(long task) { return TaskNatives.createdDocId(task); }
  @Implementation protected static byte[] nGetCreatedRevId(long task) { return TaskNatives.createdRevId(task); }
  @Implementation protected static byte[] nGetCreatedBranchId(long task) { return TaskNatives.createdBranchId(task); }
}
