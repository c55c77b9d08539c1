/*
 * Runs media uploads as an Android service. Start requests arrive as intents and become messages
 * on one worker HandlerThread. Each enqueue message reads the pending upload rows from the uploads
 * content provider and fills in media types and burst groups. It then hands one UploadRunnable per
 * row to a shared executor and blocks until each runnable has counted down the shared
 * CountDownLatch. Each runnable rechecks its row, storage permission and network, uploads within a
 * session and writes the outcome back to the row: done, duplicate, failed with retry counting, or
 * waiting for network.
 */
package com.valvavan.skydroid.upload;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidAppState;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.NetworkConnectivityEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.notification.NotificationActionBroadcastReceiver;
import com.valvavan.skydroid.runtimepermissions.BackgroundPermissionChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.manager.UploadGroupManager;
import com.valvavan.skydroid.upload.metadata.BurstPhotoId;
import com.valvavan.skydroid.upload.metadata.CompoundPhotos;
import com.valvavan.skydroid.upload.metadata.DocumentTypeRecognizer;
import com.valvavan.skydroid.upload.metadata.MediaType;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfoFactory;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import valvavan.core.ServiceUnavailableException;
import valvavan.core.UpException;
import valvavan.document.UpDocument;
import valvavan.hapi.ContentHash;
import valvavan.tasks.AbstractUploadTask;

/**
 * service, which is responsible to upload media files.
 */
public class UploadService<Entry extends UploadEntry> extends Service {

  private static final String LOG_TAG = "UploadService";

  // public actions
  public static final String ACTION_UPLOAD_COMPLETED = "com.valvavan.skydroid.upload.UploadService.ACTION_UPLOAD_COMPLETED";
  /**
   * Key under which the ACTION_UPLOAD_COMPLETED broadcast carries the finished UploadInfo.
   */
  public static final String EXTRA_UPLOAD_INFO = "com.valvavan.skydroid.upload.UploadService.EXTRA_UPLOAD_INFO";
  /**
   * Actions accepted by onStartCommand; callers pass one of them to dispatchAction, and any other
   * action is only logged.
   */
  public static final String ACTION_ENQUEUE_UPLOAD = "com.valvavan.skydroid.upload.UploadService.ACTION_ENQUEUE_UPLOAD";
  public static final String ACTION_RETRY_UPLOAD = "com.valvavan.skydroid.upload.UploadService.ACTION_RETRY_UPLOAD";
  public static final String ACTION_CANCEL_NOTIFICATION = "com.valvavan.skydroid.upload.UploadService.ACTION_CANCEL_NOTIFICATION";

  // private extras
  private static final String FOREGROUND_FLAG_EXTRA_KEY = "FOREGROUND_FLAG_EXTRA";

  /**
   * Message codes for the worker handler; each message carries the startId of its intent in arg1,
   * which handleMessage later passes to stopSelf.
   */
  private static final int MSG_ID_ENQUEUE = 1;
  private static final int MSG_ID_RETRY = 2;
  private static final int MSG_ID_CANCEL_NOTIFICATION = 3;
  /**
   * Used both as the foreground notification id and as the request code of the notification's
   * PendingIntent.
   */
  private static final int FOREGROUND_NOTIFICATION_ID = 5671;

  private static final long MAX_WAIT_SECONDS = 3;

  private HandlerThread workerThread;
  private Looper workerLooper;
  private Handler handler;
  /**
   * Created fresh by each enqueue pass with one count per upload; the handler thread waits on it
   * until every runnable of that pass has released.
   */
  private CountDownLatch uploadLatch;
  private CountDownLatch pendingLatch;
  private ConnectivityManager connectivityManager;
  /**
   * Singleton shared with every UploadRunnable; the enqueue pass resets its groups and sets the
   * remaining count, and runnables decrement it as uploads end.
   */
  private final LocalUploadProgressInfoState progressState = LocalUploadProgressInfoState.getInstance();

  /**
   * Cancels all running upload tasks when connectivity drops; the tasks get into currentUploads
   * through uploadStartedListener.
   */
  private final SkydroidEventListener<NetworkConnectivityEvent> networkListener = new SkydroidEventListener() {
    @Override
    public void onEvent(@NonNull SkydroidEvent event) {
      onConnectivityEvent((NetworkConnectivityEvent) event);
    }

    public void onConnectivityEvent(NetworkConnectivityEvent event) {
      // A network that is still connecting does not count as lost, so tasks keep running during a
      // reconnect.
      if (!event.isConnected() && !event.isConnecting()) {
        UpLog.warn(LOG_TAG, "Cancelling upload task based on loss of network");
        currentUploads.cancelAll();
      }
    }
  };
  /**
   * Tracks the upload tasks that have started, so the network listener can cancel them and each
   * runnable can drop its own entry when it releases.
   */
  private final CurrentUploadsHolder currentUploads = new CurrentUploadsHolder();
  /**
   * Each started upload task is recorded under its UploadInfo's content hash as soon as its start
   * event arrives.
   */
  private final SkydroidEventListener<UploadEvent.DocumentUploadStartedEvent> uploadStartedListener =
      event -> currentUploads.addTask(event.getInfo(), event.getTask());

  /**
   * With a limit of 10, a row whose retry count has reached 10 is marked STATUS_602 on its next
   * failure instead of being retried.
   */
  private static final int MAX_RETRY_COUNT = 10;

  /**
   * Runs on the worker thread, one message at a time. A long enqueue pass therefore delays queued
   * retry and cancel messages until it ends.
   */
  private Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      UpLog.debug(LOG_TAG, "UploadHandler: handleMessage");
      // arg1 holds the startId from onStartCommand; it is used by stopSelf at the end of this
      // method.
      final int serviceId = message.arg1;
      final int what = message.what;

      if (what == MSG_ID_RETRY) {
        Uri contentUri = MediaContract.Uploads.UPLOADS_URI;
        ContentValues values = new ContentValues();
        // Matching rows go back to STATUS_101 with a zero retry count. The retry message only
        // rewrites rows; uploading them takes a separate enqueue message.
        values.put("status", MediaContract.Status.STATUS_101);
        values.put("retry_count", 0);

        // reset status of all failed, cancelled and paused uploads
        String where = "status" + "=? OR " +
            "status" + "=? OR " +
            "status" + "=? OR " +
            "status" + "=?";
        String[] args = new String[]{
            String.valueOf(MediaContract.Status.STATUS_401),
            String.valueOf(MediaContract.Status.STATUS_402),
            String.valueOf(MediaContract.Status.STATUS_421),
            String.valueOf(MediaContract.Status.STATUS_602)
        };
        ContentResolver resolver = getContentResolver();
        resolver.update(contentUri, values, where, args);
      } else if (what == MSG_ID_CANCEL_NOTIFICATION) {
        // Uploads were stopped: the upload notification goes away, and the service stops below
        // unless an enqueue is waiting.
        stopForeground(true);
      } else if (what == MSG_ID_ENQUEUE) {
        Context myContext = UploadService.this;

        // Groups from the previous pass are cleared before the new remaining count is set.
        progressState.clearGroups();
        Cursor cursor = queryAllInProgress(myContext);

        if (cursor != null) {
          try {
            // Every row returned by the in-progress query counts toward this pass, even rows a
            // runnable later skips.
            final int remain = cursor.getCount();
            progressState.setRemainingDocs(remain);
            UpLog.debug(LOG_TAG, "UploadHandler: found " + remain + " entries.");
            if (remain > 0) {
              progressState.setState(LocalUploadProgressInfoState.UploadProgressState.PREPARING);
            }

            List<UploadInfo> uploads = null;
            // A newer enqueue message will query the rows again itself, so this pass skips reading
            // rows and parsing metadata when one is already queued.
            boolean containsEnqueueMsg = handler.hasMessages(MSG_ID_ENQUEUE);

            UpLog.info(LOG_TAG, "containsEnqueueMsg before parsing metadata has value [" + containsEnqueueMsg + "]");

            // moveToFirst fails on an empty cursor, so uploads stays null and the final-state
            // block below runs.
            if (!containsEnqueueMsg && remain > 0 && cursor.moveToFirst()) {
              uploads = Lists.newArrayList();

              do {
                UploadInfo info = UploadInfoFactory.create(cursor);
                uploads.add(info);
              } while (cursor.moveToNext());

              // Uploads without a media type get one from their file's metadata, and photos that
              // belong to a burst join its group (the list itself is kept as it is).
              new DocumentTypeRecognizer(uploads, collectCompoundPhotos(myContext)).processDocuments(myContext);
            }

            // Checked again because parsing metadata can take long, and an enqueue that arrives
            // meanwhile makes this pass's rows stale.
            containsEnqueueMsg = handler.hasMessages(MSG_ID_ENQUEUE);

            UpLog.info(LOG_TAG, "containsEnqueueMsg after parsed metadata has value [" + containsEnqueueMsg + "]");

            if (!containsEnqueueMsg && uploads != null && !uploads.isEmpty()) {
              // if there are new uploads enqueued we should not perform any further action

              PowerManager pm = (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);

              // A partial wake lock keeps the CPU awake while this thread waits on the latch; it
              // is released once the wait ends or is interrupted.
              PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadService");
              wl.acquire();

              // remain equals uploads.size(), because every cursor row became one UploadInfo. Each
              // runnable counts the latch down once through release, so with 3 rows the latch
              // starts at 3 and await returns after the third release.
              uploadLatch = new CountDownLatch(remain);
              List<UploadRunnable> runnableList = Lists.newArrayList();

              for (final UploadInfo info : uploads) {
                runnableList.add(
                    new UploadRunnable(
                        uploadLatch,
                        connectivityManager,
                        info,
                        UploadService.this,
                        getApplicationContext(),
                        handler,
                        currentUploads,
                        progressState));
              }

              // Runnables are submitted in the query's sort order, with higher priority first; how
              // many run at once depends on the shared upload executor.
              Executor executor = SkydroidExecutors.getUploadExecutor();
              for (UploadRunnable r : runnableList) {
                executor.execute(r);
              }

              // we ended upload thread submitting, we should wait for all of them to be finished
              try {
                UpLog.debug(LOG_TAG, "trying to CountDownLatch.await()");
                // Blocks the handler thread. Runnables that start after a new enqueue message is
                // queued release at once, so a fresh enqueue shortens this wait.
                uploadLatch.await();
              } catch (InterruptedException e) {
                // On interrupt the pass stops waiting and goes on to release the wake lock, while
                // runnables still in flight keep going.
                UpLog.warn(LOG_TAG, "CountDownLatch is unable to await()", e);
              }

              if (wl != null) {
                UpLog.debug(LOG_TAG, "UploadHandler: release wake lock");
                wl.release();
              }
            }

            // if during the waiting period we had enqueue messages, most probably one will see 0 upload done
            // we should not punctuate final progress state based on old data
            if (!containsEnqueueMsg && (uploads == null || uploads.isEmpty())) {

              // This final-state block runs only when the pass found nothing to upload and no
              // newer enqueue is queued, so progress is set from the paused rows alone.
              int remainingCount = countPausedUploads(myContext);
              UpLog.info(LOG_TAG, "paused uploads count [" + remainingCount + "]");

              // For example, 2 paused rows with network gives PAUSED_WAITING_FOR_WIFI with 2
              // remaining, 2 paused rows without network gives OFFLINE, and 0 paused rows gives
              // COMPLETE.
              boolean pausedUploadPresent = remainingCount > 0;
              if (pausedUploadPresent && NetworkStateReceiver.isNetworkConnected(myContext)) {
                // we do have pending files and network is connected
                progressState.setRemainingDocs(remainingCount);
                progressState.setState(LocalUploadProgressInfoState.UploadProgressState.PAUSED_WAITING_FOR_WIFI);
              } else if (pausedUploadPresent) {
                // we still have pending files, but no network
                progressState.setRemainingDocs(remainingCount);
                progressState.setState(LocalUploadProgressInfoState.UploadProgressState.OFFLINE);
              } else {
                progressState.setState(LocalUploadProgressInfoState.UploadProgressState.COMPLETE);
              }
            }
          } finally {
            // Runs after any outcome of the pass, including an exception, so the in-progress
            // cursor does not stay open.
            if (cursor != null) {
              cursor.close();
            }
          }
        }
      }

      // stopSelf(startId) stops the service only if startId belongs to the latest start request.
      // Skipping it while an enqueue is queued keeps the service alive for that message.
      if (!handler.hasMessages(MSG_ID_ENQUEUE)) {
        UpLog.info(LOG_TAG, "calling stopSelf()");
        stopSelf(serviceId);
      } else {
        UpLog.info(LOG_TAG, "do not call stopSelf() because there is MSG_ID_ENQUEUE msg");
      }

      // Returning true tells the Handler the message was fully handled here.
      return true;
    }
  };

  /**
   * Starts the service with the given action. It also records whether the service must promote
   * itself to the foreground.
   */
  public static void dispatchAction(@NonNull Context context, @NonNull String action) {
    Intent intent = new Intent(context, UploadService.class);
    intent.setAction(action);

    // On Android O and later a backgrounded app must use startForegroundService, and the service
    // then has to call startForeground. The extra tells onStartCommand to do that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SkydroidAppState.getInstance().isBackgrounded()) {
      intent.putExtra(FOREGROUND_FLAG_EXTRA_KEY, true);
      context.startForegroundService(intent);
    } else {
      intent.putExtra(FOREGROUND_FLAG_EXTRA_KEY, false);
      context.startService(intent);
    }
  }

  /**
   * Builds groups of burst and portrait photos keyed by burst id. DocumentTypeRecognizer uses them
   * to attach new uploads to existing groups.
   */
  private static CompoundPhotos collectCompoundPhotos(@NonNull Context context) {
    UpLog.info(LOG_TAG, "collectAllCompoundPhotos");
    CompoundPhotos compoundPhotos = new CompoundPhotos();
    final Cursor cursor = queryCompoundPhotoUploads(context);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            UploadInfo info = UploadInfoFactory.create(cursor);
            // Rows that share a burst id land in the same group; an empty cursor yields an empty
            // CompoundPhotos.
            compoundPhotos.addPhoto(new BurstPhotoId(info.getBurstId()), info);
          } while (cursor.moveToNext());
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return compoundPhotos;
  }

  /**
   * Counts in-progress rows with the manual-upload priority; result stays false when the cursor is
   * null or empty.
   */
  private static boolean hasPendingManualUploads(@NonNull Context context) {
    boolean result = false;
    final Cursor cursor = queryInProgress(context,
        String.format("%s=?", "priority"),
        new String[]{String.valueOf(UploadInfo.Type.MANUAL.getPriority())});

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          int scheduledUploadsCount = cursor.getCount();
          UpLog.info(LOG_TAG, "we have [" + scheduledUploadsCount + "] manual uploads scheduled");
          
          result = scheduledUploadsCount > 0;
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    UpLog.info(LOG_TAG, "hasPendingManualUploads [" + result + "]");

    return result;
  }

  /**
   * Queries the in_progress path of the uploads provider with no filter, using the same ordering
   * as filtered queries.
   */
  private static Cursor queryAllInProgress(@NonNull Context context) {
    return queryInProgress(context, null, null);
  }

  private static Cursor queryInProgress(@NonNull Context context, String whereClause, String[] whereClauseArgs) {
    // Sorts by higher priority first, then newer transaction id, type ascending, most recently
    // updated, then media store id ascending. For example, two rows of equal priority and
    // transaction are ordered by type.
    String orderByClause = "priority" + " DESC, " +
        "transaction_id" + " DESC, " +
        "type" + " ASC, " +
        "last_updated" + " DESC, " +
        "media_store_id" + " ASC";

    return context.getContentResolver().query(
        Uri.withAppendedPath(MediaContract.Uploads.UPLOADS_URI, "in_progress"),
        null, whereClause, whereClauseArgs, orderByClause);
  }

  /**
   * Counts rows from the provider's paused path; a null cursor counts as 0.
   */
  private static int countPausedUploads(@NonNull Context context) {
    final Uri uri = Uri.withAppendedPath(MediaContract.Uploads.UPLOADS_URI, "paused");
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    int result = 0;

    if (cursor != null) {
      result = cursor.getCount();
      cursor.close();
    }
    return result;
  }

  /**
   * Queries the whole uploads table rather than the in_progress path, so grouping also sees burst
   * and portrait rows that have already finished.
   */
  private static Cursor queryCompoundPhotoUploads(@NonNull Context context) {
    Uri contentUri = MediaContract.Uploads.UPLOADS_URI;
    String where = String.format("%s=? OR %s=?",
        "media_type",
        "media_type");
    String[] whereArgs = new String[]{
        MediaType.BURST.getValue(),
        MediaType.PORTRAIT_PHOTO.getValue()
    };
    return context.getContentResolver().query(contentUri, null, where, whereArgs, null);
  }

  /**
   * Rows still in STATUS_201 get STATUS_101, the status a retry also writes. STATUS_201 is what
   * startUploadTask writes when an upload begins.
   */
  private void resetInterruptedUploads() {
    ContentValues values = new ContentValues();
    values.put("status", MediaContract.Status.STATUS_101);

    Uri contentUri = MediaContract.Uploads.UPLOADS_URI;
    String where = "status=?";
    String[] selectionArgs = new String[]{String.valueOf(MediaContract.Status.STATUS_201)};
    ContentResolver resolver = getContentResolver();

    resolver.update(contentUri, values, where, selectionArgs);
  }

  /**
   * Sets up the worker thread, connectivity access and event listeners, then resets rows that were
   * left marked as started.
   */
  @Override
  public void onCreate() {
    UpLog.debug(LOG_TAG, "onCreate");
    super.onCreate();

    SkydroidSettings.getInstance().setGalleryStartTime(System.currentTimeMillis());

    // The handler is bound to this thread's looper, so messageCallback and its blocking latch wait
    // run off the main thread.
    workerThread = new HandlerThread(LOG_TAG + "[Upload]");
    workerThread.start();
    this.workerLooper = workerThread.getLooper();
    this.handler = new Handler(workerLooper, messageCallback);

    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    // Both listeners stay registered for the service's lifetime and are removed in onDestroy.
    SkydroidEventBus.getInstance().register(uploadStartedListener, UploadEvent.DocumentUploadStartedEvent.class);
    SkydroidEventBus.getInstance().register(networkListener, NetworkConnectivityEvent.class);

    resetInterruptedUploads();
  }

  /**
   * Turns each start intent into a worker message. It promotes the service to the foreground first
   * when dispatchAction asked for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // A missing extra reads as false, so intents not sent through dispatchAction never call
      // startForeground.
      final boolean foregroundService = intent.getBooleanExtra(FOREGROUND_FLAG_EXTRA_KEY, false);

      UpLog.debug(LOG_TAG, "foregroundService [" + foregroundService + "]");

      if (foregroundService) {
        Resources resources = getResources();

        // Called before any message is queued, so a service started with startForegroundService
        // shows its notification promptly.
        startForeground(FOREGROUND_NOTIFICATION_ID,
            buildChannelNotification(
                this,
                FOREGROUND_NOTIFICATION_ID,
                resources.getString(R.string.upload_document_notification_title),
                resources.getString(R.string.upload_document_notification_msg),
                "UPLOAD_NOTIFICATION_CHANNEL",
                resources.getString(R.string.upload_notification_channel_name),
                resources.getString(R.string.upload_notification_channel_description)
            ).build()
        );
      }

      String action = intent.getAction();

      if (ACTION_ENQUEUE_UPLOAD.equals(action)) {
        UpLog.debug(LOG_TAG, "Received action: " + action);
        // drop already queued enqueue messages, a single one is enough
        handler.removeMessages(MSG_ID_ENQUEUE);
        // The enqueue message carries this startId in arg1, so stopSelf at the end of
        // handleMessage refers to the latest start.
        handler.obtainMessage(MSG_ID_ENQUEUE, startId, -1).sendToTarget();
        // we had new enqueue upload action, release anyone waiting for work
        CountDownLatch latch;
        synchronized (UploadService.this) {
          latch = pendingLatch;
        }
        if (latch != null) {
          latch.countDown();
        }
      } else if (ACTION_RETRY_UPLOAD.equals(action)) {
        UpLog.debug(LOG_TAG, "Received action: " + action);
        // Only one retry message is kept queued; repeated retry requests before it runs collapse
        // into one.
        handler.removeMessages(MSG_ID_RETRY);
        handler.obtainMessage(MSG_ID_RETRY, startId, -1).sendToTarget();
      } else if (ACTION_CANCEL_NOTIFICATION.equals(action)) {
        UpLog.debug(LOG_TAG, "Received action: " + action);
        // Handled after any running pass, so that pass keeps its notification until it ends.
        handler.obtainMessage(MSG_ID_CANCEL_NOTIFICATION, startId, -1).sendToTarget();
      } else {
        UpLog.warn(LOG_TAG, "Invalid action type: " + action);
      }
    }

    // If the process is killed, the system restarts the service and redelivers the last intent.
    return START_REDELIVER_INTENT;
  }

  /**
   * Stops the worker thread and detaches both event listeners registered in onCreate.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    workerLooper.quit();
    workerThread.quitSafely();

    SkydroidEventBus.getInstance().unregister(uploadStartedListener, UploadEvent.DocumentUploadStartedEvent.class);
    SkydroidEventBus.getInstance().unregister(networkListener, NetworkConnectivityEvent.class);

    UpLog.debug(LOG_TAG, "onDestroy: service destroyed");
  }

  /**
   * Returning null means clients cannot bind; the service is used only through start intents.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Builds the base notification: tapping it fires createHomeIntent and auto-cancel removes it.
   */
  private static NotificationCompat.Builder buildForegroundNotification(
      @NonNull Context context,
      final int notificationId,
      @NonNull String title,
      @NonNull String message) {

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(message)
        .setAutoCancel(true);

    // we navigate home when the notification's clicked
    builder.setContentIntent(createHomeIntent(context, notificationId));

    return builder;
  }

  /**
   * Only reached when the foreground extra is true, and dispatchAction sets that only on Android O
   * and later, where NotificationChannel exists.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static NotificationCompat.Builder buildChannelNotification(
      @NonNull Context context,
      final int notificationId,
      @NonNull String title,
      @NonNull String message,
      @NonNull String channelId,
      @NonNull String channelName,
      @NonNull String channelDescription) {

    // prepare channel
    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
    // The channel is created with minimal importance and no vibration or lights.
    channel.setDescription(channelDescription);
    channel.enableVibration(false);
    channel.enableLights(false);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    // Runs on every foreground start; creating a channel with an existing id does not add a second
    // channel.
    notificationManager.createNotificationChannel(channel);

    // finally build channel notification
    NotificationCompat.Builder builder = buildForegroundNotification(context, notificationId, title, message);
    builder.setChannelId(channelId);

    return builder;
  }

  /**
   * Builds a broadcast to NotificationActionBroadcastReceiver that asks it to open home with the
   * activity feed shown.
   */
  private static PendingIntent createHomeIntent(@NonNull Context context, int notificationId) {
    Intent downloadIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
    downloadIntent.setAction("com.valvavan.notification.launch.HOME");
    downloadIntent.putExtra("com.valvavan.skydroid.showActivityFeed", true);
    // With the notification id as request code and FLAG_UPDATE_CURRENT, repeated calls reuse one
    // PendingIntent and refresh its extras.
    return PendingIntent.getBroadcast(context, notificationId, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Each method is synchronized, because the event listeners add and cancel tasks while upload
   * runnables remove them on executor threads.
   */
  private static class CurrentUploadsHolder {
    private final Map<String, AbstractUploadTask> tasks = Maps.newHashMap();

    synchronized void addTask(@NonNull UploadInfo uploadInfo, @NonNull AbstractUploadTask task) {
      UpLog.debug(LOG_TAG, "addUploadProgressTask for uploadInfo [" + uploadInfo + "]");
      // Keyed by content hash, so a second task for the same hash replaces the first in the map.
      tasks.put(uploadInfo.getContentHash(), task);
    }

    synchronized void removeTask(@NonNull UploadInfo uploadInfo) {
      UpLog.debug(LOG_TAG, "removeUploadProgressTask for uploadInfo [" + uploadInfo + "]");
      tasks.remove(uploadInfo.getContentHash());
    }

    /**
     * A cancel that throws is logged and the loop goes on to the rest. The map is then emptied,
     * and a later removeTask for these uploads finds nothing.
     */
    synchronized void cancelAll() {
      UpLog.debug(LOG_TAG, "cancelUploads");
      for (Map.Entry<String, AbstractUploadTask> entry : tasks.entrySet()) {
        final AbstractUploadTask task = entry.getValue();
        UpLog.debug(LOG_TAG, "cancelling [" + task + "]");
        try {
          task.cancel();
        } catch (Exception e) {
          UpLog.warn(LOG_TAG, "exception while cancelling upload task", e);
        }
      }
      tasks.clear();
    }
  }

  /**
   * Only logs the start of an upload; the context, entry and info arguments are not used.
   */
  private static void logUploadStart(@NonNull Context context,
                                     @NonNull UploadEntry entry,
                                     @NonNull UploadInfo info) {
    UpLog.debug(LOG_TAG, "UploadHandler: starting upload");
  }

  /**
   * Marks the row as started, then uploads the record inside a session. Both failure routes report
   * to callback.onError, so the caller sees failures through the callback.
   */
  private static void startUploadTask(@NonNull final Context context,
                                      @NonNull final UploadEntry entry,
                                      @NonNull final UploadInfo info,
                                      @NonNull Uploader.UploadCallback callback) throws UpException {
    UpLog.info(LOG_TAG, "Uploading content: " + info);

    // The started status and CONTROL_0 are persisted before the network work. A row left this way
    // is what resetInterruptedUploads puts back to STATUS_101.
    info.setStatus(MediaContract.Status.STATUS_201);
    info.setControl(MediaContract.Control.CONTROL_0);
    info.update(context, info.toContentValues());

    // The entry passed in by UploadRunnable comes from toMetadataRecord, so the cast holds for
    // that caller.
    MetadataRecord mdRecord = (MetadataRecord) entry;

    try {
      // The first lambda runs with a session and builds the upload through UploadGroupManager; the
      // second receives session failures and forwards them to onError.
      SkydroidValvavan.<Object, Object>doWithSessionOrThrow(
          (session, args) -> {
            Uploader.uploadRecord(
                session, mdRecord,
                UploadGroupManager.getInstance().buildUpload(session, info, mdRecord.getFileCategory()),
                callback
            );
            return null;
          },
          exception -> {
            UpLog.warn(LOG_TAG, "Upload failed: ", exception);
            callback.onError("Upload Failed", exception);
          }
      );
    } catch (Exception ex) {
      UpLog.warn(LOG_TAG, "Upload failed: ", ex);
      callback.onError("Upload Failed", ex);
    }
  }

  /**
   * Marks the row STATUS_501 and records the server document through finalizeUpload.
   */
  private static void onUploadSucceeded(@NonNull Context context,
                                        @NonNull UpDocument upDocument,
                                        @NonNull MetadataRecord entry,
                                        @NonNull UploadInfo info) {
    UpLog.debug(LOG_TAG, "upload successfully finished for [" + info + "]");
    info.setStatus(MediaContract.Status.STATUS_501);
    finalizeUpload(context, upDocument, entry, info);
  }

  /**
   * A duplicate is finalized like a success but with STATUS_550. Its transaction id is then
   * cleared and the row written again.
   */
  private static void onUploadCancelledByDedup(@NonNull Context context,
                                               @NonNull UpDocument upDocument,
                                               @NonNull MetadataRecord entry,
                                               @NonNull UploadInfo info) {
    UpLog.debug(LOG_TAG, "onUploadCancelledByDedup for [" + info + "]");
    info.setStatus(MediaContract.Status.STATUS_550);
    finalizeUpload(context, upDocument, entry, info);
    resetUploadInfo(context, info);
  }

  /**
   * Clears the transaction id and persists the whole row.
   */
  private static void resetUploadInfo(@NonNull Context context, @NonNull UploadInfo info) {
    info.clearTransactionId();
    info.update(context, info.toContentValues());
  }

  /**
   * Stores the server document, revision and branch ids as hex, plus the content hash, then
   * persists the row. It then broadcasts completion, reports to the group manager and cleans up,
   * in that order.
   */
  private static void finalizeUpload(@NonNull Context context,
                                     @NonNull UpDocument upDocument,
                                     @NonNull MetadataRecord entry,
                                     @NonNull UploadInfo info) {
    info.setLastUpdated(System.currentTimeMillis());
    info.setDocId(upDocument.getDocumentId().getHexString());
    info.setRevId(upDocument.getRevisionId().getHexString());
    info.setBranchId(upDocument.getBranchId().getHexString());
    ContentHash contentHash = entry.getContentHash();
    // A null content hash leaves the hash already stored on the row unchanged.
    if (contentHash != null) {
      info.setContentHash(contentHash.getAsHexString());
    }
    info.update(context, info.toContentValues());

    broadcastUploadCompleted(context, info);

    UploadGroupManager.getInstance().reportNewUpload(info);

    UploadUtils.cleanUpAfterUpload(context, info);
  }

  /**
   * Sent through LocalBroadcastManager, so only receivers inside this process get it.
   */
  private static void broadcastUploadCompleted(@NonNull Context context, @NonNull UploadInfo uploadInfo) {
    Intent intent = new Intent();
    intent.setAction(ACTION_UPLOAD_COMPLETED);
    intent.putExtra(EXTRA_UPLOAD_INFO, uploadInfo);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Picks a failure status from the exception type, persists it and reports the row to the group
   * manager. Missing files and IconTemplateGeneratorException get STATUS_603 with no retry
   * counting, and ServiceUnavailableException gets STATUS_402.
   */
  private static void onUploadFailed(@NonNull Context context, @NonNull Exception failure, @NonNull UploadInfo info) {
    UpLog.debug(LOG_TAG, "upload failed for [" + info + "]");

    if (failure instanceof IconTemplateGeneratorException) {
      info.setStatus(MediaContract.Status.STATUS_603);
    } else if (failure instanceof ServiceUnavailableException) {
      info.setStatus(MediaContract.Status.STATUS_402);
    } else if (failure instanceof FileNotFoundException) {
      info.setStatus(MediaContract.Status.STATUS_603);
    } else if (failure instanceof PayloadHashMismatchError) {
      // Reset the hash because this one is bad.
      info.setContentHash(null);
      // Retry counting: with count 9 the row gets STATUS_401 and count 10. The next failure finds
      // 10 >= 10 and sets STATUS_602, which MSG_ID_RETRY can later reset.
      if (info.getRetryCount() >= getMaxRetryCount()) {
        info.setStatus(MediaContract.Status.STATUS_602);
      } else {
        info.setStatus(MediaContract.Status.STATUS_401);
        info.incrementRetryCount();
      }
    } else if (info.getRetryCount() >= getMaxRetryCount()) {
      info.setStatus(MediaContract.Status.STATUS_602);
    } else {
      info.setStatus(MediaContract.Status.STATUS_401);
      info.incrementRetryCount();
    }

    info.setLastUpdated(System.currentTimeMillis());
    info.update(context, info.toContentValues());

    UploadGroupManager.getInstance().reportNewUpload(info);

    // Only STATUS_603 rows lose their transaction id here; retryable failures keep theirs.
    if (info.getStatus() == MediaContract.Status.STATUS_603) {
      resetUploadInfo(context, info);
    }

    UpLog.error(LOG_TAG, "Upload failed: " + info + " reason: " + failure.getMessage());
  }

  private static int getMaxRetryCount() {
    return MAX_RETRY_COUNT;
  }

  /**
   * Uploads one row on an executor thread and counts the pass latch down exactly once. Every path,
   * including skipped and failed uploads, ends in release.
   */
  private static class UploadRunnable implements Runnable {
    private boolean finished = false;
    private final CountDownLatch latch;
    private final ConnectivityManager connectivityManager;
    private final UploadInfo uploadInfo;
    /**
     * The service is held weakly, so a destroyed service can be collected. If it is gone, the
     * permission check below fails and the runnable only releases.
     */
    private final WeakReference<Context> contextRef;
    private final Context context;
    private final Handler handler;
    private final CurrentUploadsHolder currentUploads;
    private final LocalUploadProgressInfoState progressState;

    UploadRunnable(
        @NonNull CountDownLatch latch,
        @NonNull ConnectivityManager manager,
        @NonNull UploadInfo info,
        @NonNull Context weakContext,
        @NonNull Context context,
        @NonNull Handler handler,
        CurrentUploadsHolder currentUploads,
        @NonNull LocalUploadProgressInfoState progressState) {

      Preconditions.checkNotNull(latch);
      Preconditions.checkNotNull(manager);
      Preconditions.checkNotNull(info);
      Preconditions.checkNotNull(weakContext);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(progressState);

      this.latch = latch;
      this.connectivityManager = manager;
      this.uploadInfo = info;
      contextRef = new WeakReference<>(weakContext);
      this.context = context;
      this.handler = handler;
      this.currentUploads = currentUploads;
      this.progressState = progressState;
    }

    /**
     * Guarded by finished, so a second call only logs. The latch is counted down once per
     * runnable, which keeps the await in handleMessage balanced.
     */
    private void release() {
      if (finished) {
        UpLog.warn(LOG_TAG, "this upload already has been terminated");
      } else {
        finished = true;

        if (currentUploads != null) {
          currentUploads.removeTask(uploadInfo);
        }
        latch.countDown();
      }
    }

    @Override
    public void run() {
      UpLog.debug(LOG_TAG, "running worker thread for [" + uploadInfo + "]");

      // another enqueue request is pending, it will pick this upload up again
      if (handler.hasMessages(MSG_ID_ENQUEUE)) {
        // Releasing without uploading lets the current pass finish sooner; the row is left as it
        // was for the queued enqueue to find.
        UpLog.debug(LOG_TAG, "we have received one more MSG_ID_ENQUEUE message");
        release();
        return;
      }

      final MetadataRecord entry;

      if (uploadInfo == null) {
        UpLog.warn(LOG_TAG, "UploadHandler: unknown upload type - skipping entry.");

        release();
      } else {
        Context localContext = contextRef.get();
        // The service context is read once; storage permission is checked only if the service is
        // still reachable.
        boolean hasGrantedPermissions = localContext != null &&
            BackgroundPermissionChecker.checkReadStoragePermissionInBackground(localContext);

        if (hasGrantedPermissions) {
          try {
            File file = uploadInfo.getFile(context);

            // A missing file is thrown as FileNotFoundException, so the catch below marks the row
            // STATUS_603.
            if (!file.exists()) {
              throw new FileNotFoundException("File [" + file.getAbsolutePath() + "] does not exist.");
            }
            // The row is read again because its status or control may have changed since the
            // enqueue pass read it, for example through a retry or an earlier runnable.
            final Cursor cursor = localContext.getContentResolver().query(uploadInfo.getUploadUri(), null, null, null, null);

            if (cursor != null) {
              if (cursor.moveToFirst()) {
                // reload up to date data from DB
                uploadInfo.loadFromCursor(cursor);
              }
              cursor.close();
            }

            int status = uploadInfo.getStatus();
            int control = uploadInfo.getControl();

            // Rows in any of these statuses, or with control CONTROL_1, are released without
            // uploading.
            if (status == MediaContract.Status.STATUS_501 || status == MediaContract.Status.STATUS_502 ||
                status == MediaContract.Status.STATUS_550 || status == MediaContract.Status.STATUS_601 ||
                status == MediaContract.Status.STATUS_604 || status == MediaContract.Status.STATUS_603 ||
                status == MediaContract.Status.STATUS_602 || status == MediaContract.Status.STATUS_301 ||
                control == MediaContract.Control.CONTROL_1) {
              UpLog.debug(LOG_TAG, "Skipping request to upload: " + uploadInfo);
              // not upload
              release();
            } else {

              // A null metadata record ends the runnable here; the finally block still persists
              // the row and calls release, which then only logs.
              entry = uploadInfo.toMetadataRecord(context);

              if (entry == null) {
                UpLog.warn(LOG_TAG, "Metadata record is null for uploadInfo: " + uploadInfo);
                release();
                return;
              }

              // Upload needs a flag bit matching the active network. For example, flags with only
              // BIT_1 on a mobile network leave canUpload false, so the row gets STATUS_402 and
              // progress shows PAUSED_WAITING_FOR_WIFI.
              NetworkInfo info = connectivityManager.getActiveNetworkInfo();
              boolean isConnected = info != null && info.isConnected();
              boolean canUpload = false;

              if (isConnected) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI
                    && (uploadInfo.getNetworkFlags() & MediaContract.NetworkFlag.BIT_1) > 0) {

                  canUpload = true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    && (uploadInfo.getNetworkFlags() & MediaContract.NetworkFlag.BIT_2) > 0) {

                  canUpload = true;
                }

                UpLog.debug(LOG_TAG, "device is connected to network and we could upload document [" + canUpload + "]");
              } else {
                UpLog.warn(LOG_TAG, "device is not connected to data network");
              }

              if (canUpload) {
                // The row's transaction joins the progress groups before the upload starts, and
                // the shared state switches to RUNNING.
                progressState.addGroup(Integer.valueOf(uploadInfo.getTransactionId()));
                progressState.setState(LocalUploadProgressInfoState.UploadProgressState.RUNNING);

                UploadService.logUploadStart(context, entry, uploadInfo);

                try {
                  // Each callback outcome first decrements the shared remaining count, then writes
                  // the matching result to the row.
                  UploadService.startUploadTask(context, entry, uploadInfo, new Uploader.UploadCallback() {

                    @Override
                    public void onDocumentUploaded(@NonNull UpDocument document) {
                      progressState.decrementRemaining();
                      UploadService.onUploadSucceeded(context, document, entry, uploadInfo);
                    }

                    @Override
                    public void onDocumentDuplicate(@NonNull UpDocument document) {
                      progressState.decrementRemaining();
                      UploadService.onUploadCancelledByDedup(context, document, entry, uploadInfo);
                    }

                    @Override
                    public void onError(@NonNull String message, @NonNull Exception failure) {
                      progressState.decrementRemaining();
                      UploadService.onUploadFailed(context, failure, uploadInfo);
                    }
                  });
                } catch (UpException ex) {
                  // An UpException thrown by startUploadTask is handled like a callback error.
                  progressState.decrementRemaining();
                  UploadService.onUploadFailed(context, ex, uploadInfo);
                }
              } else {
                UpLog.debug(LOG_TAG, "UploadHandler: waiting for network");
                // The STATUS_402 set here is persisted by the update in the finally block.
                if (uploadInfo.getStatus() != MediaContract.Status.STATUS_402) {
                  uploadInfo.setStatus(MediaContract.Status.STATUS_402);
                }
              }

              // Progress reflects the last runnable to reach this point: no network gives OFFLINE,
              // and a network that the row's flags do not allow gives PAUSED_WAITING_FOR_WIFI.
              if (!isConnected) {
                progressState.setState(LocalUploadProgressInfoState.UploadProgressState.OFFLINE);
              } else {
                if (!canUpload) {
                  // in cases when network is using data instead of wifi
                  progressState.setState(LocalUploadProgressInfoState.UploadProgressState.PAUSED_WAITING_FOR_WIFI);
                }
              }
            }
          } catch (FileNotFoundException e) {
            // Failure handling marks the row STATUS_603 and clears its transaction id.
            UpLog.warn(LOG_TAG, "not able to find a file", e);
            progressState.decrementRemaining();
            UploadService.onUploadFailed(context, e, uploadInfo);
          } finally {
            // Writes the in-memory row after every path inside the try, including skipped rows and
            // any STATUS_402 set while waiting for network.
            uploadInfo.update(context, uploadInfo.toContentValues());
            release();
          }
        } else {
          UpLog.debug(LOG_TAG, "do not have granted permissions to read storage");
          // Without storage permission the row is left unchanged and only the latch is released.
          release();
        }
      }
    }
  }
}
