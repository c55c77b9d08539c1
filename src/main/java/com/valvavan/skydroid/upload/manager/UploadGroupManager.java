package com.valvavan.skydroid.upload.manager;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import valvavan.activityfeed.ActivityContext;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;

/**
 * This manager manages UploadGroup sessions.
 *
 * A session is kept per import source and stays valid while it is used at least once within
 * the session timeout.
 */
public class UploadGroupManager {

  private static final String TAG = "UploadGroupManager";
  /**
   * A session expires once 8 minutes (480,000 ms) pass without a getUploadGroupId call for its
   * import source.
   */
  private static final long SESSION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(8);

  private final Object lock = new Object();
  private final SkydroidApplication application;

  // Holder leads to intrinsic thread safety
  private static class InstanceHolder {
    private static UploadGroupManager instance = new UploadGroupManager();
  }

  private UploadGroupManager() {
    application = SkydroidApplication.getInstance();
  }

  /**
   * Returns the singleton uploadGroupManager
   *
   * @return singleton uploadGroupManager
   */
  public static UploadGroupManager getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * The whole load, check and save runs under lock, so two callers in this process cannot both
   * start a group for the same source.
   */
  public int getUploadGroupId(ImportSourceType importSourceType) {
    synchronized (lock) {
      Map<ImportSourceType, UploadGroupSession> sessions = loadSessions();
      // do we have a valid last session
      if (sessions.containsKey(importSourceType)) {
        UploadGroupSession session = sessions.get(importSourceType);
        if (session.isValid()) {
          // Group session is valid, extend its life
          session.updateTimestamp(System.currentTimeMillis());
          // The map is freshly read from the settings, so the extended timestamp is lost unless it
          // is saved here.
          saveSessions(sessions);
          return session.uploadGroupId;
        }
      }
      // Cannot use the previous, valid group. Create a new one.
      long time = System.currentTimeMillis();
      // The id may be any int, including negative values and zero; groups created in the same
      // millisecond get the same id because the seed is the time.
      int uploadGroupId = new Random(time).nextInt();
      // Replaces any expired session for this source; sessions of other sources are written back
      // as they were loaded.
      sessions.put(importSourceType, new UploadGroupSession(uploadGroupId, time));
      saveSessions(sessions);
      return uploadGroupId;
    }
  }

  /**
   * Also called while getUploadGroupId holds lock; Java monitors are reentrant, so this does not
   * block. A null or empty setting gives an empty map.
   */
  private Map<ImportSourceType, UploadGroupSession> loadSessions() {
    synchronized (lock) {
      // The settings are persisted as json
      String sessionsJson = SkydroidSettings.getInstance().getOngoingUploadGroups();
      if (!TextUtils.isEmpty(sessionsJson)) {
        return (Map<ImportSourceType, UploadGroupSession>) new GsonBuilder().create()
            .fromJson(sessionsJson, new TypeToken<Map<ImportSourceType, UploadGroupSession>>() {
            }.getType());
      }
      return new HashMap<>();
    }
  }

  private void saveSessions(Map<ImportSourceType, UploadGroupSession> sessions) {
    synchronized (lock) {
      String sessionsJson = new GsonBuilder().create().toJson(sessions);
      SkydroidSettings.getInstance().setOngoingUploadGroups(sessionsJson);
    }
  }

  /**
   * The in-progress count only includes uploads sharing a network flag bit with this request. The
   * paused count includes every paused upload of the transaction except status 301.
   */
  public void reportNewUpload(UploadInfo uploadRequest) {
    long inProgress = countInProgress(uploadRequest);
    long paused = countPausedNotSucceeded(uploadRequest);

    // Report the upload only when no other upload of its transaction is in progress or paused.
    if (inProgress == 0 && paused == 0) {
      reportUpload(uploadRequest, ActivityContext.FileCategory.FILE);
    }
  }

  private void reportUpload(
      final UploadInfo uploadRequest, final ActivityContext.FileCategory type) {
    SkydroidValvavan.doWithSession((valvavan, args) -> {
      valvavan
          .getOperationsManager()
          .completeUpload(buildUpload(valvavan, uploadRequest, type));
      return null;
    });
  }

  private void reportUploadUpdate(
      final UploadInfo uploadRequest, final ActivityContext.FileCategory type) {
    SkydroidValvavan.doWithSession((valvavan, args) -> {
      valvavan
          .getOperationsManager()
          .pauseUpload(buildUpload(valvavan, uploadRequest, type));
      return null;
    });
  }

  @SuppressWarnings("SameParameterValue")
  public ActivityContext.Upload buildUpload(
      SkydroidValvavan valvavan, UploadInfo uploadRequest, ActivityContext.FileCategory category) {
    // Any application id other than the AUTO and CAMERA ones, including null, counts as a manual
    // upload.
    ImportSourceType importSource = isManualUpload(uploadRequest)
        ? ImportSourceType.MANUAL
        : ImportSourceType.ANDROID_GALLERY;
    // Both totals cover completed and paused uploads of the transaction plus the in-progress ones
    // matching its network flags.
    long uploadCount = countActiveUploads(uploadRequest);
    long uploadedBytes = sumTransferredBytes(uploadRequest);

    String transactionId = uploadRequest.getTransactionId();
    return buildUploadForTransaction(valvavan, transactionId, category, importSource,
        uploadCount, uploadedBytes, uploadRequest.isUpdatedRevision());
  }

  /**
   * @param transactionId the transaction id; values that are not integers are represented by
   *                      their hash code
   */
  @SuppressWarnings("SameParameterValue")
  public ActivityContext.Upload buildUploadForTransaction(SkydroidValvavan valvavan,
      String transactionId, ActivityContext.FileCategory category,
      ImportSourceType importSource, long uploadCount, long uploadedBytes,
      boolean isUpdatedRevision) {
    Preconditions.checkNotNull(transactionId, "transactionId");
    int tId;

    try {
      // "42" gives 42 and "-7" gives -7. "abc" and "3000000000", which overflows int, fall back to
      // hashCode, so distinct strings can map to the same id.
      tId = Integer.parseInt(transactionId);
    } catch (NumberFormatException ignore) {
      // Not an integer, fall back to the string's hash code.
      tId = transactionId.hashCode();
    }

    UploadGroupId uploadGroupId = UploadGroupId.fromInt(tId);
    boolean isManualUpload =
        ImportSourceType.MANUAL == importSource;
    // An updated revision is only reported for manual uploads and is false for gallery uploads.
    boolean updatedRevision = isManualUpload && isUpdatedRevision;
    return valvavan.getSession().getActivityContextFactory().createUpload(category, uploadGroupId,
        UploadType.BACKGROUND, importSource, uploadCount, uploadedBytes,
        isManualUpload, updatedRevision);
  }

  private static boolean isManualUpload(UploadInfo uploadRequest) {
    final String appId = uploadRequest.getApplicationId();
    String targetId = SkydroidApplication.getInstance().getPackageName()
        + "." + UploadInfo.Type.AUTO;
    String cameraId = SkydroidApplication.getInstance().getPackageName()
        + "." + UploadInfo.Type.CAMERA;
    return !targetId.equals(appId) && !cameraId.equals(appId);
  }

  /**
   * Completed and paused uploads are counted whatever their network flags.
   */
  private long countActiveUploads(UploadInfo uploadRequest) {
    final String column = "transaction_id = ?";
    final String[] args = { uploadRequest.getTransactionId() };
    final String[] cnt = { "COUNT(*)" };
    return queryUploadCount("completed", cnt, column, args)
        + queryUploadCount("paused", cnt, column, args)
        + countInProgress(uploadRequest);
  }

  // Get current bytes for all uploads
  private long sumTransferredBytes(UploadInfo uploadRequest) {
    final String column = "transaction_id = ?";
    final String[] args = { uploadRequest.getTransactionId() };
    final String[] bytes = { "sum(current_bytes)" };
    // queryUploadCount reads only the first column of the first row, so it returns this SUM as
    // well as counts.
    return queryUploadCount("completed", bytes, column, args)
        + queryUploadCount("paused", bytes, column, args)
        + queryUploadCount(
            "in_progress",
            bytes,
            "network_flags"
                + " & " + uploadRequest.getNetworkFlags() + " > 0"
                + " AND "
                + column,
            args);
  }

  private long countInProgress(UploadInfo uploadRequest) {
    final String[] count = { "COUNT(*)" };
    final String[] args = { uploadRequest.getTransactionId() };
    return queryUploadCount("in_progress",
        count,
        "network_flags"
            + " & " + uploadRequest.getNetworkFlags() + " > 0"
            + " AND "
            + "transaction_id = ?",
        args);
  }

  private long countQuotaPaused(UploadInfo uploadRequest) {
    final String[] count = { "COUNT(*)" };
    final String selection = "status = ?"
        + " AND "
        + "transaction_id = ?";
    final String[] args = { String.valueOf(MediaContract.Status.STATUS_402),
        uploadRequest.getTransactionId() };
    return queryUploadCount("paused", count, selection, args);
  }

  private long countPausedNotSucceeded(UploadInfo uploadRequest) {
    final String[] count = { "COUNT(*)" };
    final String selection = "transaction_id = ?"
        + " AND "
        + "status != 301";
    final String[] args = { uploadRequest.getTransactionId() };
    return queryUploadCount("paused", count, selection, args);
  }

  /**
   * Reads a single number from one of the uploads views.
   *
   * @param view UploadInfo's content provider path segment
   * @param cols columns to retrieve; only the first column of the first row is read
   * @param sel  SQL WHERE constraints without the WHERE
   * @param args values to be substituted into sel
   * @return the first column of the first row, or 0 if there is none
   */
  private long queryUploadCount(
      String view, String[] cols, String sel, String[] args) {
    // A null cursor or an empty result yields 0. The finally block closes the cursor even if
    // getLong throws.
    Cursor cursor = null;
    long retVal = 0;
    try {
      Uri uri = MediaContract.Uploads.UPLOADS_URI.buildUpon().appendPath(view).build();
      cursor = application.getContentResolver().query(uri, cols, sel, args, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          retVal = cursor.getLong(0);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return retVal;
  }

  /**
   * Clears all sessions stored in the settings.
   */
  private void clearSessions() {
    synchronized (lock) {
      SkydroidSettings.getInstance().setOngoingUploadGroups(null);
    }
  }

  /**
   * This is the POJO saved in the settings.
   */
  private static class UploadGroupSession {

    final int uploadGroupId;
    long lastUpdatedTimeInMillis;

    @SuppressWarnings("UnusedDeclaration")
    public UploadGroupSession(int uploadGroupId, long lastUpdatedTimeInMillis) {
      this.uploadGroupId = uploadGroupId;
      this.lastUpdatedTimeInMillis = lastUpdatedTimeInMillis;
    }

    /**
     * This updates timestamp, to extend the group's life.
     */
    void updateTimestamp(long lastUpdatedTimeInMillis) {
      this.lastUpdatedTimeInMillis = lastUpdatedTimeInMillis;
    }

    /*
     * Returns true, if lastUpdatedTimeInMillis is still within session timeout millis.
     */
    public boolean isValid() {
      // The comparison is strict. A session updated at 1,000,000 ms is already invalid when
      // checked at 1,480,000 ms.
      return lastUpdatedTimeInMillis > System.currentTimeMillis() - SESSION_TIMEOUT_MILLIS;
    }
  }

}
