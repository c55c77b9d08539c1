package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.notification.NotificationType;
import com.valvavan.skydroid.settings.SkydroidSettings;

public final class AppForegroundedAnalyticsEvent extends AbstractAnalyticsEvent {

  // Event Name
  public static final String appForegrounded = "App foregrounded";

  /**
   * Tracks the foreground event.
   */
  public static void trackForeground() {
    final AppForegroundedAnalyticsEvent event =
        new AppForegroundedAnalyticsEvent(
            SkydroidSettings.getInstance().isAutoUploadPhotosEnabled());
    event.track();
  }

  /**
   * Tracks the foreground event with the notification type that brought the app to the
   * foreground as referral source.
   */
  public static void trackForegroundFromNotification(NotificationType referralSource) {
    final AppForegroundedAnalyticsEvent event =
        new AppForegroundedAnalyticsEvent(
            SkydroidSettings.getInstance().isAutoUploadPhotosEnabled(), referralSource);
    event.track();
  }

  /**
   * A plain foreground is reported with NotificationType.NONE as the referral source.
   */
  private AppForegroundedAnalyticsEvent(boolean isGalleryUploadOn) {
    this(isGalleryUploadOn, NotificationType.NONE);
  }

  /**
   * Constructor with notification parameters
   *
   * @param isGalleryUploadOn is the gallery upload option on or off
   * @param referralSource referral source value, may be null
   */
  private AppForegroundedAnalyticsEvent(boolean isGalleryUploadOn,
                                        NotificationType referralSource) {
    super(appForegrounded);
    NotificationType source = referralSource != null ? referralSource : NotificationType.NONE;

    setProperty(galleryUploadOn, isGalleryUploadOn);
    setProperty(AbstractAnalyticsEvent.referralSource, source.getReferralAnalyticsString());
  }
}
