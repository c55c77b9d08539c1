/*
 * Records how long the first item took to load in a category group, along with whether this was
 * the first login. The constructor is private, so the static logFirstItemLoaded is the only entry
 * point: it writes a verbose log line with the duration and then tracks the event.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.util.UpLog;

public final class FirstItemLoadedAnalyticsEvent extends AbstractAnalyticsEvent {

  public static final String eventName = "First item loaded";

  public static final String timeToLoadFirstItemLabel = "Time to load first item";

  private FirstItemLoadedAnalyticsEvent(CategoryGroup categoryGroup, long duration, boolean isFirstLogin) {
    super(eventName);

    // categoryGroup must be non-null, since its toString() becomes the section value.
    setProperty("This section", categoryGroup.toString());
    setProperty(timeToLoadFirstItemLabel, duration);
    setProperty("First login?", isFirstLogin);
  }

  public static void logFirstItemLoaded(CategoryGroup categoryGroup, long duration, boolean isFirstLogin) {
    UpLog.verbose("SkydroidAnalytics", "FirstItemLoadedAnalyticsEvent :: duration = " + duration);
    new FirstItemLoadedAnalyticsEvent(categoryGroup, duration, isFirstLogin).track();
  }
}
