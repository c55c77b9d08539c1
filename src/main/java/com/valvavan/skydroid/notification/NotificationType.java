/*
 * Enumerates the kinds of notification, each with an integer code and a label used for referral
 * analytics; fromValue maps a code back to its constant.
 */
package com.valvavan.skydroid.notification;

public enum NotificationType {
  NONE (0, "Organic"),

  NEW_LOOP_NOTIFICATION(1, "New Loop notification"),
  NEW_CAMERA_NOTIFICATION(2, "New camera notification"),

  NEW_LOOP_CONTENT_NOTIFICATION(3, "New Loop content notification"),
  NEW_CAMERA_PHOTO_NOTIFICATION(4, "New camera photo notification"),

  /** Comment on a document */
  NEW_COMMENT(5, "New comment notification"),

  NEW_TRIAL(6, "New trial notification");

  /**
   * Codes 0 to 6 are each used exactly once, so fromValue finds at most one match.
   */
  private final int value;
  private final String referralAnalyticsString;

  NotificationType(int value, String referralAnalyticsString) {
    this.value = value;
    this.referralAnalyticsString = referralAnalyticsString;
  }

  public String getReferralAnalyticsString() {
    return this.referralAnalyticsString;
  }

  public int getValue() {
    return value;
  }

  /**
   * Scans values() linearly; an unknown code such as 9 falls back to NONE rather than failing.
   */
  public static NotificationType fromValue(int value) {
    for (NotificationType type : NotificationType.values()) {
      if (value == type.value) {
        return type;
      }
    }
    return NONE;
  }


}
