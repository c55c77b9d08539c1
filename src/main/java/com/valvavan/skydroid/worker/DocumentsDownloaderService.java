/*
 * Hands download requests from any caller to a background pool through a static concurrent queue,
 * then starts the service so onStartCommand can drain that queue on the main thread. Each request
 * runs on the download executor, saving its documents one by one inside a single doWithSession
 * call, counting saved and failed ones, and reporting the counts to the optional receiver. When a
 * request ends, a post to the main handler lowers runningRequests, and at zero the notifications
 * are refreshed and cleared and the service stops. Worker threads share the notification object,
 * and every use of it locks on it.
 */
package com.valvavan.skydroid.worker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.util.UpLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads documents into the device's Downloads folder, one request at a time per call of
 * {@link #startDownload}, each document with a progress notification when asked for. The service
 * runs while any request is downloading.
 */
public class DocumentsDownloaderService extends Service {
  private static final String TAG = "DocumentsDownloaderService";

  /** Result code sent to the receiver when a request ends. */
  public static final int RESULT_DOWNLOADS_FINISHED = 1;
  /** int extra of the result: how many documents were saved. */
  public static final String EXTRA_SAVED_COUNT = "saved_count";
  /** int extra of the result: how many documents could not be saved. */
  public static final String EXTRA_FAILED_COUNT = "failed_count";

  /** Requests handed over by startDownload; the documents are not parcelable. */
  private static final Queue<Request> PENDING_REQUESTS = new ConcurrentLinkedQueue<>();

  /**
   * Brings each request's end back to the main thread, where onStartCommand also runs, so
   * runningRequests and lastStartId are only touched from that thread and take no lock.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Used by up to two download threads at once, so every call on it is inside synchronized
   * (notifications).
   */
  private DocumentDownloadProgressNotification notifications;
  /**
   * Requests handed to the executor and not yet finished; raised in onStartCommand and lowered in
   * onRequestFinished.
   */
  private int runningRequests;
  /**
   * stopSelf(int) stops only if this is still the latest start id, so a startDownload that arrives
   * after it keeps the service running.
   */
  private int lastStartId;

  /**
   * Downloads the given documents into the Downloads folder.
   *
   * @param showNotifications whether each document shows a progress notification.
   * @param resultReceiver    optional; gets {@link #RESULT_DOWNLOADS_FINISHED} when all are done.
   */
  public static void startDownload(@NonNull Context context, @NonNull List<DocumentItem> items,
                                   boolean showNotifications, @Nullable ResultReceiver resultReceiver) {
    // The list is copied and queued before startService, so the request is already waiting when
    // onStartCommand polls.
    PENDING_REQUESTS.add(new Request(new ArrayList<>(items), showNotifications, resultReceiver));
    context.startService(new Intent(context, DocumentsDownloaderService.class));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    notifications = new DocumentDownloadProgressNotification(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    Request request;
    // One start can drain requests queued by several startDownload calls; a later start may then
    // find the queue empty.
    while ((request = PENDING_REQUESTS.poll()) != null) {
      runningRequests++;
      final Request current = request;
      // The download pool has two threads, so at most two requests download at once and the rest
      // wait in its queue.
      SkydroidExecutors.getDownloadExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            download(current);
          } finally {
            // Posted from finally, so the count drops even when download throws.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                onRequestFinished();
              }
            });
          }
        }
      });
    }
    // Nothing queued and nothing running: stop now; if earlier requests are still running,
    // onRequestFinished stops the service later.
    if (runningRequests == 0) {
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  private void onRequestFinished() {
    runningRequests--;
    if (runningRequests == 0) {
      // All requests are done here, so refresh then clear leaves no notification in progress.
      synchronized (notifications) {
        notifications.refreshAll();
        notifications.clear();
      }
      stopSelf(lastStartId);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void download(final Request request) {
    // counts[0] is saved and counts[1] is failed; an array lets the lambda change them, and they
    // are read after doWithSession returns.
    final int[] counts = new int[2];
    SkydroidValvavan.doWithSession((valvavan, args) -> {
      for (DocumentItem item : request.items) {
        if (saveDocument(valvavan, item, request.showNotifications)) {
          counts[0]++;
        } else {
          counts[1]++;
        }
      }
      return null;
    });
    UpLog.info(TAG, "downloads finished, saved [" + counts[0] + "], failed [" + counts[1] + "]");
    if (request.resultReceiver != null) {
      Bundle result = new Bundle();
      result.putInt(EXTRA_SAVED_COUNT, counts[0]);
      result.putInt(EXTRA_FAILED_COUNT, counts[1]);
      // Sent from the download thread, not the main thread.
      request.resultReceiver.send(RESULT_DOWNLOADS_FINISHED, result);
    }
  }

  private boolean saveDocument(SkydroidValvavan valvavan, final DocumentItem item, final boolean showNotification) {
    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // String.valueOf turns a null name into "null", and getName keeps only the last path part, so
    // "a/b.pdf" is saved as "b.pdf"; uniqueFile creates the empty file now to reserve the name.
    File target = uniqueFile(downloadsDir, new File(String.valueOf(item.getName())).getName());
    if (showNotification) {
      synchronized (notifications) {
        notifications.create(item, target);
      }
    }
    InputStream in = null;
    try {
      in = PayloadDownloader.downloadPayload(valvavan, item, new PayloadDownloader.DownloadController() {
        @Override
        public boolean isCancelled() {
          // Downloads started here are never cancelled.
          return false;
        }

        @Override
        public void onProgress(int progress, boolean forImg) {
          if (showNotification) {
            synchronized (notifications) {
              notifications.updateProgress(item, progress);
            }
          }
        }
      });
      // No content: remove the reserved empty file and count a failure.
      if (in == null) {
        UpLog.warn(TAG, "no content for " + item);
        FileUtils.deleteQuietly(target);
        return false;
      }
      FileUtils.copyInputStreamToFile(in, target);
      if (showNotification) {
        synchronized (notifications) {
          notifications.updateProgress(item, 100);
          notifications.completeNotification(item);
        }
      }
      return true;
    } catch (IOException | RuntimeException e) {
      UpLog.warn(TAG, "download failed for " + item, e);
      FileUtils.deleteQuietly(target);
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
          // already read
        }
      }
    }
  }

  /** name, or "name (1).ext", "name (2).ext"... when the folder has it already. */
  private static File uniqueFile(File dir, String name) {
    // For example, if "photo.jpg" and "photo (1).jpg" exist, the result is "photo (2).jpg"; a name
    // such as ".profile" has its dot at 0, so it becomes ".profile (1)".
    File file = new File(dir, name);
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    for (int i = 1; !tryCreate(file); i++) {
      file = new File(dir, base + " (" + i + ")" + extension);
    }
    return file;
  }

  /** Creates the file when it is absent; false when it exists already. */
  private static boolean tryCreate(File file) {
    try {
      return file.createNewFile();
    } catch (IOException e) {
      // An IOException also returns true, so uniqueFile stops at this name without the file having
      // been created.
      return true;
    }
  }

  /**
   * One startDownload call: the copied items, the notification flag and the optional receiver.
   */
  private static final class Request {
    final List<DocumentItem> items;
    final boolean showNotifications;
    final ResultReceiver resultReceiver;

    Request(List<DocumentItem> items, boolean showNotifications, ResultReceiver resultReceiver) {
      this.items = items;
      this.showNotifications = showNotifications;
      this.resultReceiver = resultReceiver;
    }
  }
}
