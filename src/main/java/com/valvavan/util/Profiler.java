/*
 * Static profiler that times nested start/stop sections by tag and keeps count, min, max and
 * average per tag, with every method synchronized on the class. start pushes the tag's Profile and
 * its start time onto two parallel stacks. stop pops the innermost pair, records the elapsed time
 * and stores the Profile by name. dump logs a table of the stored Profiles and then clears them.
 * Each stop closes the most recent start.
 */
package com.valvavan.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class Profiler {

  private Profiler() {
  }

  private static final String TAG = "Profiler";
  /**
   * Rows are the tag right-aligned in 64 characters, then count, min and max in 10 characters
   * each, then the average with three decimals.
   */
  private static final String ROW_FORMAT = "%64s%10d%10d%10d%10.3f";
  private static final String HEADER = String.format("%64s%10s%10s%10s%10s", "Tag", "Count", "Min",
      "Max", "Avg");

  private static final Stack<Profile> stack = new Stack<Profile>();
  private static final Stack<Long> startTimes = new Stack<Long>();
  /**
   * A Profile enters this map only when one of its sections stops. start looks it up, so repeated
   * runs of a tag accumulate.
   */
  private static final Map<String, Profile> profiles = new HashMap<String, Profile>();

  public static synchronized void start(String tag) {
    // A tag not stored since the last dump or reset gets a fresh Profile.
    Profile profile = profiles.get(tag);
    if (profile == null) {
      profile = new Profile(tag);
    }
    // Re-entering a tag that is already stored shares one Profile, so each start keeps its own
    // start time on a parallel stack.
    profile.start();
    stack.push(profile);
    // The start time is saved separately because a nested start of a stored tag overwrites
    // profile.startTime.
    startTimes.push(profile.startTime);
  }

  public static synchronized void stop() {
    // A stop without a matching start is ignored.
    if (stack.isEmpty()) {
      return;
    }
    Profile profile = stack.pop();
    // Restores this level's start time before measuring. For example, outer start at 100 and inner
    // start at 130 record 20 at an inner stop at 150; the outer stop then restores 100 and records
    // 100 at 200.
    profile.startTime = startTimes.pop();
    profile.stop();
    profiles.put(profile.getName(), profile);
  }

  public static synchronized void dump() {
    UpLog.info(TAG, HEADER);
    for (Profile profile : profiles.values()) {
      UpLog.info(TAG, profile.toString());
    }
    // Clears only the aggregates; open sections stay on the stacks, unlike with reset.
    profiles.clear();
  }

  public static synchronized void reset() {
    stack.clear();
    startTimes.clear();
    profiles.clear();
  }

  private final static class Profile {
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Sentinel values, so the first stop sets both max and min to its delta.
     */
    private long maxTime = Long.MIN_VALUE;
    private long minTime = Long.MAX_VALUE;
    private float averageTime = 0;
    private long totalTime = 0;
    private int count = 0;
    private final String name;

    Profile(String name) {
      this.name = name;
    }

    void start() {
      // elapsedRealtime counts milliseconds since boot and does not jump when the wall clock
      // changes.
      startTime = SystemClock.elapsedRealtime();
    }

    void stop() {
      this.endTime = SystemClock.elapsedRealtime();
      long delta = endTime - startTime;
      this.maxTime = Math.max(delta, maxTime);
      this.minTime = Math.min(delta, minTime);
      this.count++;
      this.totalTime += delta;
      // For example, deltas of 10 and 25 give total 35, count 2 and average 17.5.
      this.averageTime = totalTime / (float) count;
    }

    String getName() {
      return this.name;
    }

    long getMaxTime() {
      return maxTime;
    }

    long getMinTime() {
      return minTime;
    }

    double getAverageTime() {
      return averageTime;
    }

    int getCount() {
      return this.count;
    }

    /**
     * Equality and hashing use only the name, so Profiles of the same tag compare equal.
     */
    @Override
    public boolean equals(Object object) {
      if (object instanceof Profile) {
        Profile profile = (Profile) object;
        return this.name.equals(profile.name);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return this.name.hashCode();
    }

    @Override
    public String toString() {
      return String.format(ROW_FORMAT, getName(), getCount(), getMinTime(), getMaxTime(),
          getAverageTime());
    }
  }
}
