package com.valvavan.skydroid.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.UrlSchemeHandler;
import com.valvavan.util.UpLog;

public class GcmIntentService extends JobIntentService {

  /**
   * JobIntentService expects the same job id for every enqueue of this service class.
   */
  private static final int JOB_ID = 1;

  private static final String TAG = "GcmIntentService";

  public static final int NOTIFICATION_ID_BASE = 7337;
  public static final String NOTIFICATION_ID_EXTRA = "gcm_notif_id";

  /**
   * Intent extra containing the notification message from Mixpanel.
   */
  private static final String MESSAGE_EXTRA = "mp_message";

  /**
   * Intent extra containing the notification call to action url from Mixpanel
   * (if any; if blank, the home intent is used)
   */
  private static final String CTA_EXTRA = "mp_cta";

  private NotificationManager notificationManager;

  public static void enqueueWork(Context context, Intent intent) {
    // An explicit component makes sure the work is delivered to this service, whatever the
    // incoming intent was aimed at.
    intent.setComponent(
        new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));

    JobIntentService.enqueueWork(
        context,
        GcmIntentService.class,
        JOB_ID,
        intent);
  }

  /**
   * Shows a notification for an incoming Mixpanel message, if GoogleCloudMessaging
   * is available and the message is not empty.
   */
  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    UpLog.debug(TAG, "onHandleWork, intent [" + intent + "]");

    Bundle extras = intent.getExtras();

    if (GoogleCloudMessaging.getInstance(this) == null) {
      UpLog.warn(TAG, "GoogleCloudMessaging not available");
      return;
    }

    String message = extras.getString(MESSAGE_EXTRA);
    String cta = extras.getString(CTA_EXTRA);

    // A null or empty message shows no notification.
    if (!TextUtils.isEmpty(message)) {
      showNotification(getString(R.string.app_name), message, cta);
    }
  }

  /**
   * Show a notification in the Android application notification bar.
   *
   * @param title Title of the notification to be shown.
   * @param message Message to be shown with notification.
   * @param cta Optional call to action url used for the notification's content intent.
   */
  private void showNotification(String title, String message, String cta) {
    this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

    // A random id at or above NOTIFICATION_ID_BASE, so each new notification is shown beside
    // earlier ones and gets its own PendingIntent request code.
    int id = NOTIFICATION_ID_BASE
        + (int) (Math.random() * (Integer.MAX_VALUE - NOTIFICATION_ID_BASE));

    final NotificationCompat.Builder builder;

    // Create notification builder with a channel
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder = createBuilder(title, message);
    } else {
      builder = createBuilderWithChannel(title, message, "MIXPANEL_NOTIFICATION_CHANNEL",
          this.getString(R.string.mixpanel_notification_channel_name),
          this.getString(R.string.mixpanel_notification_channel_description));
    }

    // Include the full body text for long messages
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(message);
    builder.setStyle(style);

    PendingIntent contentIntent = createContentIntent(id, cta);
    builder.setContentIntent(contentIntent);
    this.notificationManager.notify(id, builder.build());
  }

  protected NotificationCompat.Builder createBuilder(String title, String message) {
    return new NotificationCompat.Builder(this)
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(R.drawable.notification_icon)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL);
  }


  @TargetApi(Build.VERSION_CODES.O)
  protected NotificationCompat.Builder createBuilderWithChannel(String title, String message, String channelId,
                                                                String channelName, String channelDescription) {
    final NotificationChannel notificationChannel =
        new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.setDescription(channelDescription);
    notificationChannel.enableVibration(true);
    notificationChannel.enableLights(true);
    // Relies on notificationManager having been set at the start of showNotification. Re-creating
    // an existing channel id does not create a duplicate.
    this.notificationManager.createNotificationChannel(notificationChannel);
    NotificationCompat.Builder builder = createBuilder(title, message);
    builder.setChannelId(channelId);
    return builder;
  }

  /**
   * @param notifId ID of the notification
   * @param cta Mixpanel Feed CTA
   *
   * @return a PendingIntent of either the Mixpanel CTA or the broadcast that opens the home screen
   */
  private PendingIntent createContentIntent(int notifId, @Nullable String cta) {
    if (!TextUtils.isEmpty(cta)) {
      Uri uri = Uri.parse(cta);

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(uri);
      // Only invite paths are pinned to this app. Any other URL opens in whatever app handles
      // ACTION_VIEW for it.
      if (isInternalUrl(intent)) {
        intent.setPackage(getPackageName());
      }

      return PendingIntent.getActivity(this, notifId, intent, 0);
    }

    return createHomeIntent(notifId);
  }

  private boolean isInternalUrl(Intent intent) {
    // getData() is not null here, because the intent data was just set from a non-empty cta.
    return UrlSchemeHandler.isInvitePath(intent.getData().getPathSegments());
  }

  private PendingIntent createHomeIntent(int notifId) {
    Intent intent = new Intent(this, NotificationActionBroadcastReceiver.class);
    intent.setAction("com.valvavan.notification.launch.HOME");
    intent.putExtra(NOTIFICATION_ID_EXTRA, notifId);
    intent.putExtra("com.valvavan.skydroid.showActivityFeed", true);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code, so the latest notification id is delivered.
    return PendingIntent.getBroadcast(this, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
