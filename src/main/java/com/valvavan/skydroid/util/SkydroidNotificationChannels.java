/*
 * Holds the fixed id strings for the app's notification channels, each equal to its own constant
 * name, for use when creating channels and posting notifications.
 */
package com.valvavan.skydroid.util;

public interface SkydroidNotificationChannels {

  String DOWNLOAD_PROGRESS_NOTIFICATION_CHANNEL =
      "DOWNLOAD_PROGRESS_NOTIFICATION_CHANNEL";

  String MIXPANEL_NOTIFICATION_CHANNEL =
      "MIXPANEL_NOTIFICATION_CHANNEL";

  String USER_ACTIVITY_NOTIFICATION_CHANNEL =
      "USER_ACTIVITY_NOTIFICATION_CHANNEL";

  String APP_PERMISSION_NOTIFICATION_CHANNEL =
      "APP_PERMISSION_NOTIFICATION_CHANNEL";

  String PLAYBACK_NOTIFICATION_CHANNEL =
      "PLAYBACK_NOTIFICATION_CHANNEL";

  String UPLOAD_NOTIFICATION_CHANNEL =
      "UPLOAD_NOTIFICATION_CHANNEL";

}
