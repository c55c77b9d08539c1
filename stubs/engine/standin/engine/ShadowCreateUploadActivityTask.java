/*
 * Stands in for the natives of valvavan.tasks.CreateUploadActivityTask: records an existing document in an upload activity.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.CreateUploadActivityTask")
public class ShadowCreateUploadActivityTask {
  @Implementation
  protected static long nCreate(long q, byte[] docId, byte[] revId, byte[] branchId, long ctx) {
    return TaskNatives.create(Task.Kind.CREATE_UPLOAD_ACTIVITY, null, docId, revId, branchId, ctx);
  }
}
