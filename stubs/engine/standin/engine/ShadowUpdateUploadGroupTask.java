/*
 * Stands in for the natives of valvavan.tasks.UpdateUploadGroupTask: creates, pauses, resumes, completes or deletes an upload group.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.UpdateUploadGroupTask")
public class ShadowUpdateUploadGroupTask {
  @Implementation
  protected static long nCreate(long q, int action, long ctx) {
    Task t = TaskNatives.make(Task.Kind.UPDATE_UPLOAD_GROUP, null, null, null, null, ctx);
    t.action = action;
    return Handles.put(t);
  }
}
