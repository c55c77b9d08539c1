/*
 * Checks storage permissions while the app is in the background and, when one is missing, posts a
 * notification. The notification's two actions open BackgroundPermissionCheckerActivity, one to
 * cancel and one to request the permission. A flag in SkydroidSettings marks that a storage
 * notification is outstanding: the read check sets it after posting, and both checks skip posting
 * while it is set. Whenever a check finds the permission granted, or
 * clearPermissionNotificationHistory is called from elsewhere, the flag is reset and the
 * notification removed. Every post uses one fixed ID, so a new notification replaces the previous
 * one instead of stacking.
 */
package com.valvavan.skydroid.runtimepermissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.google.common.collect.ImmutableMap;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.util.UpLog;

/**
 * This class run various background checker to validate is all context permissions granted.
 * If it's not, then notification with permissions and action will be visible for user.
 * Users can grant permission via click on action.
 */
public final class BackgroundPermissionChecker {

    private static final String TAG = BackgroundPermissionChecker.class.getSimpleName();

    /**
     * Fixed ID shared by notify and cancel, so posting again replaces the current notification and
     * hidePermissionNotification removes it by this ID.
     */
    private static final int NOTIFICATION_ID = 16745;

    private BackgroundPermissionChecker() {
    }

    /**
     * Returns whether read storage is granted. If it is not, and no storage notification is marked
     * outstanding, this posts one and sets the flag, so later calls stay quiet until the flag is
     * cleared. A grant clears the flag and the notification as a side effect of the check.
     */
    public static boolean checkReadStoragePermissionInBackground(Context context) {
        UpLog.debug(TAG, "checkReadStoragePermissionInBackground");
        boolean nativeCheck = hasReadStoragePermission(context);
        if (!nativeCheck && !SkydroidSettings.getInstance().isStoragePermissionActive()) {
            showPermissionNotification(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            SkydroidSettings.getInstance().setStoragePermissionActive(true);
        }
        return nativeCheck;
    }

    /**
     * Works like the read check but for write storage. It only reads the flag and never sets it,
     * so while the flag is off each denied call posts again, replacing the notification under the
     * same ID.
     */
    public static boolean checkWriteStoragePermissionInBackground(Context context) {
        UpLog.debug(TAG, "checkWriteStoragePermissionInBackground");
        boolean nativeCheck = hasWriteStoragePermission(context);
        if (!nativeCheck && !SkydroidSettings.getInstance().isStoragePermissionActive()) {
            showPermissionNotification(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return nativeCheck;
    }

    /**
     * Besides reporting the grant, a granted result resets the outstanding flag and cancels the
     * notification. A permission granted by other means therefore also clears a leftover notice on
     * the next check.
     */
    private static boolean hasReadStoragePermission(Context context) {
        boolean readStorage = PermissionsUtils.hasReadExternalStoragePermission(context);
        if (readStorage) {
            clearPermissionNotificationHistory(context);
        }
        return readStorage;
    }

    private static boolean hasWriteStoragePermission(Context context) {
        boolean writeStorage = PermissionsUtils.hasWriteExternalStoragePermission(context);
        if (writeStorage) {
            clearPermissionNotificationHistory(context);
        }
        return writeStorage;
    }

    /**
     * Builds the body from the permission's system label and explanation through the shared
     * explanation template. It picks the plain builder before Android O and a channel-bound
     * builder from O on, where a notification must belong to a channel to be shown.
     */
    private static void showPermissionNotification(Context context, String permissionName) {
        UpLog.debug(TAG, "checkPermissionInBackground");
        String title = context.getString(R.string.app_name);
        String text = PermissionsUtils.buildExplanationText(context, ImmutableMap.
                of(permissionName, PermissionsUtils.getPermissionExplanation(context, permissionName)));

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = createNotificationBuilder(context, title, text, permissionName);
        } else {
            builder = createNotificationBuilderWithChannel(context, title, text, permissionName,
                    "APP_PERMISSION_NOTIFICATION_CHANNEL",
                    context.getString(R.string.app_permission_notification_channel_name),
                    context.getString(R.string.app_permission_notification_channel_description));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * BigTextStyle repeats the text so the whole explanation shows when the notification is
     * expanded, since the single content line may be cut short. Auto-cancel dismisses the
     * notification when its body is tapped.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context,
                                                                        String title, String text, String permissionName) {
        PendingIntent cancelPendingIntent = createCancelPendingIntent(context, permissionName);
        PendingIntent allowPendingIntent = createRequestPendingIntent(context, permissionName);
        return new NotificationCompat.Builder(context)
                .setContentTitle(title) // Set required fields, including the small icon, the
                // notification title, and text.
                .setContentText(text)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(new NotificationCompat.BigTextStyle() // Create big text style
                        .bigText(text))
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.cancel), cancelPendingIntent)
                .addAction(0, context.getString(R.string.request_permissions_view_action), allowPendingIntent)
                .setColor(Color.WHITE);
    }

    /**
     * Create the notification channel and a notification builder posting to it.
     *
     * @param context        Application context
     * @param title          Notification title text
     * @param text           Notification subtitle text
     * @param permissionName Permission the notification asks for
     * @return The newly constructed notification builder
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationCompat.Builder createNotificationBuilderWithChannel(Context context,
                                                                                   String title, String text, String permissionName, String channelId, String channelName,
                                                                                   String channelDescription) {
        // IMPORTANCE_HIGH with vibration and lights lets the notice draw attention. The channel is
        // created again on every post, and creating a channel whose ID already exists keeps the
        // importance it already has.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.enableVibration(true);
        channel.enableLights(true);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        // The channel ID is set on the shared builder afterwards, so both branches keep the same
        // content and actions.
        NotificationCompat.Builder builder = createNotificationBuilder(context, title, text, permissionName);
        builder.setChannelId(channelId);
        return builder;
    }

    private static PendingIntent createRequestPendingIntent(Context context, String permissionName) {
        Intent intent = new Intent(context, BackgroundPermissionCheckerActivity.class);
        intent.putExtra(BackgroundPermissionCheckerActivity.EXTRA_PERMISSION_NAME, permissionName);
        // The request code comes from the low 32 bits of the current millis, so it may be
        // negative. FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent; the
        // + 1 keeps it from matching the cancel intent, made just before from the millis then.
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The cancelled extra makes the activity hide the notification and finish without asking for
     * anything.
     */
    private static PendingIntent createCancelPendingIntent(Context context, String permissionName) {
        Intent intent = new Intent(context, BackgroundPermissionCheckerActivity.class);
        intent.putExtra(BackgroundPermissionCheckerActivity.EXTRA_PERMISSION_NAME, permissionName);
        intent.putExtra(BackgroundPermissionCheckerActivity.EXTRA_PERMISSION_CANCELLED, true);
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called when a grant is seen or a read storage rationale is declined. It resets the
     * outstanding flag first so the next background check may post again, then removes the
     * notification.
     */
    public static void clearPermissionNotificationHistory(@NonNull Context context) {
        UpLog.debug(TAG, "clearPermissionNotificationHistory");
        SkydroidSettings.getInstance().setStoragePermissionActive(false);
        hidePermissionNotification(context);
    }

    /**
     * Removes only the notification; the outstanding flag keeps its value, so background checks
     * that see it set stay quiet.
     */
    public static void hidePermissionNotification(@NonNull Context context) {
        UpLog.debug(TAG, "hidePermissionNotification");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
