/*
 * Wall-clock stopwatch that logs the milliseconds since the previous lap on each lap, and the
 * milliseconds since the last reset on stop. When storeValues is set, it also records those
 * numbers in a synchronized map. The constructor calls reset, so a Measure is running as soon as
 * it exists.
 */
package com.valvavan.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Measure {
  private int lapCount = 0;
  private long startTime;
  private long lastTime;
  private String tag;
  /**
   * Null unless storeValues was true, in which case getValues returns null.
   */
  private Map<String, Object> values;

  public Measure() {
    this(null);
  }

  public Measure(String tag) {
    this(tag, false);
  }

  /**
   * Uses the object's toString; a null object becomes the default tag "Measure".
   */
  public Measure(Object tag) {
    this((tag == null ? null : tag.toString()));
  }

  public Measure(String tag, boolean storeValues) {
    this.tag = (tag == null ? "Measure" : tag);
    if (storeValues) {
      this.values = Collections.synchronizedMap(new HashMap<String, Object>());
    }
    reset();
  }

  /**
   * Also clears stored values and the lap count, so one instance can be reused.
   */
  public void reset() {
    startTime = System.currentTimeMillis();
    lapCount = 0;
    if (values != null) {
      values.clear();
    }
    lastTime = startTime;
    UpLog.debug(
        "skydroid.measure",
        tag + " : started."
    );
  }

  public void lap() {
    lap(null);
  }

  /**
   * The stored key is lapInfo, or "delta_" plus the lap number; the third unnamed lap, for
   * example, goes under delta_3. Reusing a lapInfo overwrites the earlier value. Because
   * currentTimeMillis follows the wall clock, a clock change can make a delta negative.
   */
  public void lap(String lapInfo) {
    lapCount++;
    long afterTime = System.currentTimeMillis();
    long deltaTime = afterTime - lastTime;
    lastTime = afterTime;
    if (values != null) {
      String key = (lapInfo == null ? "delta_" + lapCount : lapInfo);
      values.put(key, deltaTime);
    }
    String info = (lapInfo == null ? "delta: " : lapInfo);
    UpLog.debug(
        "skydroid.measure",
        tag + ": " + info + ":" + deltaTime + " ms"
    );
  }

  public Map<String, Object> getValues() {
    return values;
  }

  public String getTag() {
    return tag;
  }

  /**
   * Measures from the last reset, not from the last lap. It does not reset anything, so later laps
   * continue from the last lap time.
   */
  public void stop() {
    long stopTime = System.currentTimeMillis();
    long totalTime = stopTime - startTime;
    if (values != null) {
      values.put("totalTime", totalTime);
    }
    UpLog.debug("skydroid.measure", tag + ": totalTime: " + totalTime);

  }
}
