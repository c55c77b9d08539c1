/*
 * Exposes one upload progress entry whose data lives in native memory, the result type that
 * UploadProgressQuery compares and subscribes to. Each public getter passes the handle held by
 * AbstractQueryResult to a static native accessor and returns the value as read. The one exception
 * is the import source type, which is turned into an enum.
 */
package valvavan.upload;

import valvavan.query.AbstractQueryResult;

public class UploadProgressQueryResult extends AbstractQueryResult {
  public UploadProgressQueryResult(long nativeHandle) {
    super(nativeHandle);
  }

  public int getInstanceId() {
    return nGetInstanceId(getNativeHandle());
  }

  public int getUploadGroupId() {
    return nGetUploadGroupId(getNativeHandle());
  }

  public long getNumberOfUploadedDocuments() {
    return nGetNumberOfUploadedDocuments(getNativeHandle());
  }

  public long getNumberOfUploadedBytes() {
    return nGetNumberOfUploadedBytes(getNativeHandle());
  }

  public long getTotalNumberOfDocuments() {
    return nGetTotalNumberOfDocuments(getNativeHandle());
  }

  public long getTotalNumberOfBytes() {
    return nGetTotalNumberOfBytes(getNativeHandle());
  }

  public boolean isCompleted() {
    return nIsCompleted(getNativeHandle());
  }

  public boolean isPaused() {
    return nIsPaused(getNativeHandle());
  }

  /**
   * Unlike the other accessors, the view ID hook is itself declared native and receives the handle
   * as an argument instead of calling getNativeHandle.
   */
  @Override
  protected native byte[] getViewIdCore(long nativeHandle);

  public ImportSourceType getImportSourceType() {
    // fromValue returns null when the native int matches no ImportSourceType constant, so a value
    // such as 2 yields null rather than UNKNOWN, and callers must handle null.
    return ImportSourceType.fromValue(nGetImportSourceType(getNativeHandle()));
  }

  public String getInstanceName() {
    return nGetInstanceName(getNativeHandle());
  }

  /**
   * The remaining time comes from native code as a whole number of seconds and is passed on
   * unchanged.
   */
  public long getRemainingTimeInSeconds() {
    return nGetRemainingTimeInSeconds(getNativeHandle());
  }

  public long getLastUploadUTCTimeInMillis() {
    return nGetLastUploadUTCTimeInMillis(getNativeHandle());
  }

  private native static int nGetInstanceId(long nativeHandle);

  private native static int nGetUploadGroupId(long nativeHandle);

  private native static long nGetNumberOfUploadedDocuments(long nativeHandle);

  private native static long nGetNumberOfUploadedBytes(long nativeHandle);

  private native static long nGetTotalNumberOfDocuments(long nativeHandle);

  private native static long nGetTotalNumberOfBytes(long nativeHandle);

  private native static double nGetUploadSpeed(long nativeHandle);

  private native static boolean nIsCompleted(long nativeHandle);

  private native static boolean nIsPaused(long nativeHandle);

  private native static int nGetImportSourceType(long nativeHandle);

  private native static String nGetInstanceName(long nativeHandle);

  private native static int nGetUploadType(long nativeHandle);

  // remaining time in seconds
  private native static long nGetRemainingTimeInSeconds(long nativeHandle);

  private native static long nGetFirstUploadUTCTimeInMillis(long nativeHandle);

  private native static long nGetLastUploadUTCTimeInMillis(long nativeHandle);
}
