/*
 * Records how a document preview download ended: the fetch time, whether it succeeded, and whether
 * previews are supported, given as one of the Yes/No/Unknown strings. There are two paths.
 * trackPreviewDownload takes a fetch time the caller measured and tracks the event at once.
 * start() captures SystemClock.elapsedRealtime() and returns an event; the caller later finishes
 * it with completePreviewDownload, which measures the elapsed time and tracks. On the timed path,
 * start() must come before completePreviewDownload on the same instance.
 */
package com.valvavan.skydroid.analytics;

import android.os.SystemClock;

import com.valvavan.skydroid.data.DocumentItem;

public final class PreviewDownloadAnalyticsEvent
extends AbstractDocumentAnalyticsEvent {

    public static final String EVENT_NAME =
            "Preview download completed";

    public static final String FETCH_TIME_KEY =
            "Preview fetch time";

    public static final String SUCCESS_KEY =
            "Preview success";

    public static final String SUPPORTED_KEY =
            "Preview supported";

    // Values for SUPPORTED_KEY
    public static final String YES_VALUE =
            "Yes";
    public static final String NO_VALUE =
            "No";
    public static final String UNKNOWN_VALUE =
            "Unknown";

    /**
     * Only the timed constructor sets this. The other path leaves it 0 and never reads it, because
     * trackPreviewDownload tracks that instance and never returns it.
     */
    private long startTime;

    private PreviewDownloadAnalyticsEvent(
            DocumentItem item, int fetchTime,
            boolean success, String supported) {

        super(EVENT_NAME, item);

        setProperty(FETCH_TIME_KEY, fetchTime);
        setProperty(SUCCESS_KEY, success);
        setProperty(SUPPORTED_KEY, supported);
    }

    public static void
    trackPreviewDownload(
            DocumentItem item, int fetchTime,
            boolean success, String supported) {

        new PreviewDownloadAnalyticsEvent(
                item, fetchTime, success, supported
        ).track();
    }

    // Timed variant: start() records the start time,
    // completePreviewDownload() records the elapsed time and tracks.
    private PreviewDownloadAnalyticsEvent(
            DocumentItem item, long startTime) {

        super(EVENT_NAME, item);
        this.startTime = startTime;
    }

    /**
     * elapsedRealtime counts from boot, including deep sleep, so the later subtraction is not
     * affected by changes to the wall clock.
     */
    public static PreviewDownloadAnalyticsEvent start(DocumentItem item) {

        // Start time is the current time.
        return new PreviewDownloadAnalyticsEvent(
                    item,
                    SystemClock.elapsedRealtime()
                );
    }

    public void completePreviewDownload(
            boolean success, String supported) {

        // Compute the elapsed fetch time at this point.
        setProperty(FETCH_TIME_KEY,
                SystemClock.elapsedRealtime()-startTime);
        setProperty(SUCCESS_KEY, success);
        setProperty(SUPPORTED_KEY, supported);
        // Each call resets these properties and calls track() again on the same instance.
        track();
    }
}
