/*
 * Stands in for the natives of valvavan.upload.UploadProgressQueryResult: one upload group's
 * progress (documents and bytes done and in total, speed, remaining time, pause and completion).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.UploadRow;

/**
 * Each getter reads one field of the UploadRow behind a result handle and throws
 * IllegalStateException when the handle carries none; getViewIdCore instead returns null for a
 * missing row or view id, and otherwise a clone of the id.
 */
@Implements(className = "valvavan.upload.UploadProgressQueryResult")
public class ShadowUploadProgressQueryResult {
  private static UploadRow row(long handle) {
    UploadRow r = SubscriptionNatives.data(handle, UploadRow.class);
    if (r == null) {
      throw new IllegalStateException("not an upload progress result");
    }
    return r;
  }

  @Implementation protected static int nGetInstanceId(long h) { return row(h).instanceId; }
  @Implementation protected static int nGetUploadGroupId(long h) { return row(h).groupId; }
  @Implementation protected static long nGetNumberOfUploadedDocuments(long h) { return row(h).uploadedDocs; }
  @Implementation protected static long nGetNumberOfUploadedBytes(long h) { return row(h).uploadedBytes; }
  @Implementation protected static long nGetTotalNumberOfDocuments(long h) { return row(h).totalDocs; }
  @Implementation protected static long nGetTotalNumberOfBytes(long h) { return row(h).totalBytes; }
  @Implementation protected static double nGetUploadSpeed(long h) { return row(h).speed; }
  @Implementation protected static boolean nIsCompleted(long h) { return row(h).completed; }
  @Implementation protected static boolean nIsPaused(long h) { return row(h).paused; }
  @Implementation protected static int nGetImportSourceType(long h) { return row(h).importSource; }
  @Implementation protected static String nGetInstanceName(long h) { return row(h).instanceName; }
  @Implementation protected static int nGetUploadType(long h) { return row(h).uploadType; }
  @Implementation protected static long nGetRemainingTimeInSeconds(long h) { return row(h).remainingSeconds; }
  @Implementation protected static long nGetFirstUploadUTCTimeInMillis(long h) { return row(h).firstUploadAt; }
  @Implementation protected static long nGetLastUploadUTCTimeInMillis(long h) { return row(h).lastUploadAt; }

  @Implementation
  protected byte[] getViewIdCore(long h) {
    UploadRow r = SubscriptionNatives.data(h, UploadRow.class);
    return r == null || r.viewId == null ? null : r.viewId.clone();
  }
}
