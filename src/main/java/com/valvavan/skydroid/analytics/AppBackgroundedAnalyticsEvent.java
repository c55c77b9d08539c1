/*
 * Collects per-session usage in static fields and reports it as an "App backgrounded" event.
 * recordStartTime and recordEndTime capture elapsed real time, and recordSection appends each
 * change of section. trackUsage snapshots this state, resets it, and builds and tracks the event.
 * If no section was recorded, it logs a warning and returns with the times and the list left as
 * they are.
 */
package com.valvavan.skydroid.analytics;

import android.os.SystemClock;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppBackgroundedAnalyticsEvent extends AbstractAnalyticsEvent {

  private static final String TAG = "AppBackgroundedAnalyticsEvent";

  /**
   * Static state, shared by all the static recorders and read by trackUsage.
   */
  private static long sessionStartTime;
  private static long sessionEndTime;
  private static CategoryGroup currentSection;
  private static List<CategoryGroup> sectionsUsed;

  public static final String appBackgrounded = "App backgrounded";

  // Properties
  public static final String usageTimeKey = "Usage time";
  public static final String sectionCountKey = "Number of sections used in session";
  public static final String sectionsUsedKey = "Sections used in session";
  // lastView

  public static void recordStartTime() {
    // elapsedRealtime is monotonic and counts deep sleep, so a wall-clock change doesn't skew the
    // usage time.
    sessionStartTime = SystemClock.elapsedRealtime();
  }

  public static void recordEndTime() {
    sessionEndTime = SystemClock.elapsedRealtime();
  }

  public static void recordSection(CategoryGroup section) {
    // Only consecutive repeats are skipped: visiting A, A, B, A records [A, B, A].
    if (currentSection == section) {
      return;
    }

    currentSection = section;

    if (sectionsUsed == null) {
      sectionsUsed = new ArrayList<>();
    }

    sectionsUsed.add(section);
  }

  public static void trackUsage() {
    if (sectionsUsed == null) {
      sectionsUsed = new ArrayList<>();
    }

    // Returns before any reset, so the recorded times and sections carry over to the next call.
    if (currentSection == null) {
      UpLog.warn(TAG, "last section not set!");
      return;
    }

    // copy current sections data and reset them
    List<CategoryGroup> sectionsUsedCopy = new ArrayList<>(sectionsUsed);
    // The event gets its own copy, because the shared list is cleared for the next session.
    sectionsUsed.clear();

    // calculate usage time in milliseconds
    final int usageTime = (int) (sessionEndTime - sessionStartTime);

    // reset all previous variable data
    sessionStartTime = 0;
    // For example, start 1000 and end 61000 give a usage time of 60000 ms; both are zeroed for the
    // next session.
    sessionEndTime = 0;
    // store current section, then set to null
    final CategoryGroup lastSection = currentSection;
    // With this cleared, the next recordSection call always records, even if it is the same
    // section as before.
    currentSection = null;

    UpLog.debug(TAG, "track: " +
        "lastSection=" + lastSection.toString() +
        " sectionsUsedSize=" + sectionsUsedCopy.size() +
        " usageTime=" + usageTime + "ms");

    // debug section that prints the array of sections used,
    CategoryGroup[] array = new CategoryGroup[sectionsUsedCopy.size()];
    sectionsUsedCopy.toArray(array);
    UpLog.debug(TAG, "sections used: " + Arrays.toString(array));

    new AppBackgroundedAnalyticsEvent(lastSection, sectionsUsedCopy, usageTime).track();
  }

  private AppBackgroundedAnalyticsEvent(CategoryGroup lastSection,
                                        List<CategoryGroup> sectionsUsedList,
                                        int usageTime) {
    super(appBackgrounded);

    // trackUsage returns early when no section is set, so this holds on that path.
    Preconditions.checkNotNull(lastSection);

    // The CategoryGroup object itself is stored here, while the sections below are stored as
    // strings.
    setProperty(AbstractAnalyticsEvent.lastView, lastSection);
    setProperty(usageTimeKey, usageTime);

    if (sectionsUsedList != null) {
      setProperty(sectionCountKey, sectionsUsedList.size());
      // set array
      for (int i = 0; i < sectionsUsedList.size(); i++) {
        // Sections are appended in order to one JSON array, repeats included; an empty list sets a
        // count of 0 and adds no array.
        addToArrayProperty(sectionsUsedKey, sectionsUsedList.get(i).toString());
      }
    }
  }
}
