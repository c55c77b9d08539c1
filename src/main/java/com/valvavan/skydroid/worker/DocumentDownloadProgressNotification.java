/*
 * Shows one system progress notification per downloaded document and moves it through downloading,
 * complete or failed states. The outer class keys each ValvavanNotification by the document's
 * hashCode, which is also the notification id, and only passes on updates that land on steps of 5.
 * The inner class holds the builder and counters and never notifies directly; instead it posts a
 * delayed task that builds and posts the builder's current state. create must come first: every
 * other method does nothing for a document that has no entry.
 */
package com.valvavan.skydroid.worker;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.SparseArray;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.util.UiThreadHelper;

import java.io.File;

public final class DocumentDownloadProgressNotification {

  /**
   * Updates pass only when the new value is a multiple of this, e.g. 35 is shown and 37 is
   * dropped.
   */
  private static final int PROGRESS_STEP = 5;

  private final Context context;
  private final NotificationManager notificationManager;
  /**
   * Keyed by DocumentItem.hashCode(); two items with equal hash codes share one entry.
   */
  private final SparseArray<ValvavanNotification> notifications;

  public DocumentDownloadProgressNotification(@NonNull Context context) {
    this.context = context;
    notifications = new SparseArray<>();
    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Nullable
  private ValvavanNotification findNotification(int id) {
    return notifications.get(id);
  }

  /**
   * Create the notification of the document
   *
   * @param documentItem the document information.
   * @param file         the file to open when the document is downloaded.
   */
  public void create(@NonNull DocumentItem documentItem, @Nullable File file) {
    // A second create for the same key is ignored, so the first file passed is kept.
    if (findNotification(documentItem.hashCode()) == null) {
      final ValvavanNotification valvavanNotification = new ValvavanNotification(documentItem,
              notificationManager,
              "DOWNLOAD_PROGRESS_NOTIFICATION_CHANNEL",
              context.getString(R.string.notification_download_progress_channel_name),
              context.getString(R.string.notification_download_progress_channel_description),
              context,
              file);
      notifications.put(documentItem.hashCode(), valvavanNotification);
    }
  }


  public void updateProgressState(@NonNull DocumentItem documentItem,
                                  int downloaded,
                                  boolean isIndeterminate) {
    final ValvavanNotification valvavanNotification = findNotification(documentItem.hashCode());
    if (valvavanNotification != null) {
      // Applied only if larger than the stored count and a multiple of 5. The first applied call
      // fixes indeterminate; if that is true, getDownloaded reports 20 from then on, so 15 and 20
      // are dropped, 25 passes, and the bar's downloaded part stays at 20.
      final int currentStep = downloaded % PROGRESS_STEP;
      if (downloaded > valvavanNotification.getDownloaded() && currentStep == 0) {
        valvavanNotification.setIndeterminate(isIndeterminate);
        valvavanNotification.setDownloaded(downloaded);
        valvavanNotification.setText(context.getString(R.string.notification_downloading));
        valvavanNotification.refreshProgress();
      }
    }
  }


  /**
   * Update the progress of the notification.
   *
   * @param documentItem the document information.
   * @param progress     the document downloading progress in percentage.
   */
  public void updateProgress(@NonNull DocumentItem documentItem,
                             int progress) {
    final ValvavanNotification valvavanNotification = findNotification(documentItem.hashCode());
    if (valvavanNotification != null) {
      // Same filter as updateProgressState: with 40 stored, 43 is dropped and 45 is shown; equal
      // or lower values never refresh.
      final int currentStep = progress % PROGRESS_STEP;
      if (progress > valvavanNotification.getProgress() && currentStep == 0) {
        valvavanNotification.setProgress(progress);
        valvavanNotification.setText(context.getString(R.string.notification_downloading));
        valvavanNotification.refreshProgress();
      }
    }
  }

  /**
   * Update the state of the notification to complete.
   *
   * @param documentItem the document information.
   */
  public void completeNotification(@NonNull DocumentItem documentItem) {
    final ValvavanNotification valvavanNotification = findNotification(documentItem.hashCode());
    if (valvavanNotification != null) {
      // The text must be set before showComplete, which copies it into the builder.
      valvavanNotification.setText(context.getString(R.string.notification_download_complete));
      valvavanNotification.showComplete();
    }
  }

  /**
   * Show every created notification as complete or failed, depending on its progress.
   */
  public void refreshAll() {
    // Looks only at the percentage: exactly 100 counts as complete, and anything else, including a
    // download that never got an update, is shown as failed.
    for (int i = 0; i < notifications.size(); i++) {
      final ValvavanNotification valvavanNotification = notifications.valueAt(i);
      if (valvavanNotification.getProgress() == 100) {
        // if the progress is complete, show the notification as complete state.
        valvavanNotification.showComplete();
      } else {
        // show the notification as failed state.
        valvavanNotification.showFailed();
      }
    }
  }

  /**
   * Only forgets the tracked entries; nothing here cancels notifications already posted, and later
   * calls for these documents are ignored until create runs again.
   */
  public void clear() {
    notifications.clear();
  }

  private static class ValvavanNotification {

    /**
     * Upper bound of the downloaded part when the download is indeterminate; getDownloaded also
     * pins its value here in that case.
     */
    private static final int PAUSED_MAX_PROGRESS = 20;

    private static final int UPDATE_INTERVAL_MS = 500;

    @NonNull
    private final NotificationCompat.Builder builder;
    @NonNull
    private final NotificationManager manager;
    @Nullable
    private final File file;
    @NonNull
    private final DocumentItem item;
    @NonNull
    private final Context context;

    private String text;
    private int progress;
    private int downloaded;
    @Nullable
    private Boolean indeterminate = null;

    private ValvavanNotification(@NonNull DocumentItem documentItem,
                                @NonNull NotificationManager manager,
                                String channelId,
                                String channelName,
                                String channelDescription,
                                @NonNull Context context,
                                @Nullable File file) {
      this.item = documentItem;
      this.progress = 0;
      this.downloaded = 0;
      this.context = context;
      this.text = this.context.getString(R.string.notification_downloading);
      this.manager = manager;
      // Before Android O there are no channels; from O on, the channel is registered and its id is
      // set on the builder.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        builder = createBuilder();
      } else {
        builder = createChannelBuilder(channelId, channelName, channelDescription);
      }
      this.file = file;
      // Queues the first post, so the notification appears at 0 progress with the downloading
      // text.
      scheduleUpdate();
    }

    protected NotificationCompat.Builder createBuilder() {
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      // The first bar uses a 0–100 scale; refreshProgress later switches it to the combined scale.
      builder.setSmallIcon(R.drawable.notification_icon)
              .setContentTitle(item.getName())
              .setContentText(getText())
              .setProgress(100, getProgress(), false)
              .setAutoCancel(true);
      return builder;
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationCompat.Builder createChannelBuilder(String channelId,
                                                              String channelName,
                                                              String channelDescription) {
      final NotificationChannel channel = new NotificationChannel(channelId,
              channelName, NotificationManager.IMPORTANCE_MIN);
      channel.setDescription(channelDescription);
      channel.enableVibration(false);
      channel.enableLights(false);
      manager.createNotificationChannel(channel);
      final NotificationCompat.Builder builder = createBuilder();
      builder.setChannelId(channelId);
      return builder;
    }

    private int getMax() {
      return getIndeterminate() ? PAUSED_MAX_PROGRESS : 100;
    }

    private int getNotificationId() {
      return item.hashCode();
    }

    private void setProgress(int progress) {
      this.progress = progress;
    }

    private int getProgress() {
      return this.progress;
    }

    private void setDownloaded(int downloaded) {
      this.downloaded = downloaded;
    }

    private int getDownloaded() {
      return getIndeterminate() ? PAUSED_MAX_PROGRESS : downloaded;
    }

    private void setText(String text) {
      this.text = text;
    }

    private String getText() {
      return this.text;
    }

    private Boolean getIndeterminate() {
      if (indeterminate == null) {
        return false;
      } else {
        return indeterminate;
      }
    }

    private void setIndeterminate(boolean isIndeterminate) {
      // set the first value of indeterminate.
      if (indeterminate == null) {
        indeterminate = isIndeterminate;
      }
    }

    private void refreshProgress() {
      // the bar combines the downloaded part and the percentage progress
      final int max = getMax() + getFullMax();
      final int progress = getDownloaded() + getProgress();
      builder.setContentText(getText())
              .setProgress(max, progress, false);
      scheduleUpdate();
    }

    private void showComplete() {
      builder.setContentText(getText())
              .setProgress(0, 0, false);
      if (file != null) {
        // Tapping opens the file through a FileProvider content URI whose authority is the package
        // name plus .fileprovider, which needs a matching provider declared in the manifest.
        builder.setContentIntent(createOpenIntent(
            FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)));
      }
      scheduleUpdate();
    }

    private PendingIntent createOpenIntent(Uri uri) {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, item.getMimeType());
      // Without this flag the viewer app could not read the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showFailed() {
      setText(context.getString(R.string.notification_download_failed));
      builder.setContentText(getText())
              .setProgress(0, 0, false);
      scheduleUpdate();
    }

    /**
     * The notification is built when this runs, so whatever the builder holds at the end of the
     * delay is what gets posted.
     */
    private final Runnable updateRunnable = new Runnable() {

      @Override
      public void run() {
        manager.notify(getNotificationId(), builder.build());
      }

    };

    private void scheduleUpdate() {
      // Each change queues a post 500 ms later instead of notifying at once.
      UiThreadHelper.getInstance().runDelayed(updateRunnable, UPDATE_INTERVAL_MS);
    }

    private int getFullMax() {
      return 100;
    }

  }

}
