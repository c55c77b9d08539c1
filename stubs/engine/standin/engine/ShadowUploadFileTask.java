/*
 * Stands in for the natives of valvavan.tasks.UploadFileTask: uploads a local file as a new document or revision.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.UploadFileTask")
public class ShadowUploadFileTask {
  @Implementation
  protected static long nCreateUploadTask(long pObject, byte[] docId, byte[] revId, byte[] branchId,
      byte[] viewId, String localFilePath, long localFileLen, long pMetadataMap,
      boolean replaceExisting, long pActivityContext, long extraFlags) {
    return TaskNatives.upload(docId, revId, branchId, viewId, localFilePath, localFileLen,
        pMetadataMap, replaceExisting, pActivityContext, extraFlags);
  }
}
