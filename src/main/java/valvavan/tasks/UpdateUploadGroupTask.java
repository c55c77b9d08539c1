/*
 * Wraps a native task that applies an upload group action within an upload activity context.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;
import valvavan.upload.UploadGroupAction;

public class UpdateUploadGroupTask extends AbstractTask {

  UpdateUploadGroupTask(long handle) {
    super(handle);
  }

  /**
   * Rejects a null action or context before reading the context's native handle; the action is
   * passed to native code as its int value.
   */
  public static UpdateUploadGroupTask create(UploadGroupAction action, ActivityContext.Upload context) {
    Preconditions.checkNotNull(action, "action");
    Preconditions.checkNotNull(context, "activityContext");
    long pContext = context.getNativeHandle();
    long handle = nCreate(0, action.getValue(), pContext);
    return new UpdateUploadGroupTask(handle);
  }

  private static native long nCreate(long handle, int action, long pContext);
}
