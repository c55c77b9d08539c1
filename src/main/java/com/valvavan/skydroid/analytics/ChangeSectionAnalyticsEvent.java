package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.util.UpLog;

public final class ChangeSectionAnalyticsEvent extends AbstractAnalyticsEvent {

  /**
   * Tracks the previous section, the section being viewed, as well as the
   * amount of time a user spent in the previous section.
   * @param lastCategoryGroup last section the user was viewing.
   * @param currentCategoryGroup category group user is currently viewing.
   * @param duration the amount of time user has spent in the last section.
   */
  public static void trackSectionChange(CategoryGroup lastCategoryGroup,
                                        CategoryGroup currentCategoryGroup,
                                        long duration) {
    UpLog.verbose("SkydroidAnalytics", "ChangeSectionAnalyticsEvent :: tracking - last : "+ lastCategoryGroup +" - new : "+ currentCategoryGroup +" // duration : "+ duration );
    final ChangeSectionAnalyticsEvent event =
        new ChangeSectionAnalyticsEvent(lastCategoryGroup, currentCategoryGroup, duration);
    event.track();
  }

  // Event name
  public static final String changeSection = "Change section";

  // Properties
  public static final String timeSpentInSectionKey = "Time spent in section";
  // lastSection, thisSection

  private ChangeSectionAnalyticsEvent(CategoryGroup lastCategoryGroup,
                                      CategoryGroup currentCategoryGroup,
                                      long timeSpent) {
    // Both groups must be non-null, since toString() is called on each. timeSpent is sent
    // unchanged, in whatever unit the caller passes.
    super(changeSection);
    setProperty(AbstractAnalyticsEvent.lastSection, lastCategoryGroup.toString());
    setProperty(thisSection, currentCategoryGroup.toString());
    setProperty(timeSpentInSectionKey, timeSpent);
  }
}
