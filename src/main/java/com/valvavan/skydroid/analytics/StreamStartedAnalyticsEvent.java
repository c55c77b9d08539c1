/*
 * Measures how long a stream buffered before starting and records the result as a "Stream started"
 * event. The timing is kept in static fields shared across the process. markStart and markStop
 * stamp SystemClock.elapsedRealtime(). trackStarted then computes stop minus start, clears both
 * fields, and tracks the event only when the result is non-negative. The calls must come in the
 * order markStart, markStop, trackStarted; any other order gives a stale or negative interval.
 */
package com.valvavan.skydroid.analytics;

import android.os.SystemClock;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

public final class StreamStartedAnalyticsEvent
extends AbstractDocumentAnalyticsEvent
{
    public static final String EVENT_NAME =
            "Stream started";

    public static final String BUFFER_TIME_KEY =
            "Buffer time";

    private StreamStartedAnalyticsEvent(
            DocumentItem item, int bufferTime)
    {
        super(EVENT_NAME, item);

        setProperty(BUFFER_TIME_KEY, bufferTime);
    }

    public static void markStart()
    {
        startTime = SystemClock.elapsedRealtime();
    }

    public static void markStop()
    {
        stopTime = SystemClock.elapsedRealtime();
    }

    // Computes the interval between ::markStart and ::markStop,
    // then resets both times.
    private static int computeBufferTime()
    {
        // For example, a start at 5000 and a stop at 5320 give 320. If markStop has not been
        // called since the last reset, stopTime is 0 and the result is negative. The long
        // difference is cast to int.
        int bufferTime = (int)(stopTime - startTime);
        // Reset static state...
        startTime = 0;
        stopTime = 0;

        if (bufferTime < 0) {
            UpLog.debug(LOG_TAG,
                    "track: bufferTime was negative!");
        } else {
            UpLog.debug(LOG_TAG,
                    "track: bufferTime="+bufferTime);
        }

        return bufferTime;
    }

    // Compute buffer time and track the event ONLY if it is a
    // non-negative integer value...
    public static void
    trackStarted(DocumentItem item)
    {
        int bufferTime = computeBufferTime();

        // Negative intervals are dropped. Zero is still tracked, which is the result when neither
        // mark has been called since the last reset.
        if (bufferTime >= 0) {
            new StreamStartedAnalyticsEvent(
                    item,
                    bufferTime
            ).track();
        }
    }

    private static long startTime;
    private static long stopTime;

    private static final String LOG_TAG =
            "StreamStartedAnalyticsEvent";
}
