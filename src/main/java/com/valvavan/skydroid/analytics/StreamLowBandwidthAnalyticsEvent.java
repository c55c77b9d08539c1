/*
 * Records a low-bandwidth streaming event for a document item, with the playback duration, the
 * position and the item's payload size in bytes. trackLowBandwidth reads the size, writes a debug
 * log line, and then builds and tracks the event.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

public final class StreamLowBandwidthAnalyticsEvent
extends AbstractDocumentAnalyticsEvent
{
    public static final String EVENT_NAME =
            "Low bandwith";

    public static final String BYTES_KEY =
            "Bytes";

    public static final String DURATION_KEY =
            "Duration";

    public static final String POSITION_KEY =
            "Position";

    private StreamLowBandwidthAnalyticsEvent(
            DocumentItem item, int duration, int position, long bytes)
    {
        super(EVENT_NAME, item);

        // The item is checked here, after super(EVENT_NAME, item) has already received it.
        Preconditions.checkNotNull(item);

        setProperty(DURATION_KEY, duration);
        setProperty(POSITION_KEY, position);
        // bytes stays a long, unlike duration and position.
        setProperty(BYTES_KEY, bytes);
    }

    public static void
    trackLowBandwidth(DocumentItem item, int duration, int position)
    {
        // item must be non-null at this point, because its payload size is read before the
        // constructor runs its check.
        long bytes = item.getPayloadSize();

        UpLog.debug(LOG_TAG,
                "track: "+"position="+position+" "+
                "duration="+duration+" "+
                "bytes="+bytes);

        new StreamLowBandwidthAnalyticsEvent(
                item,
                duration,
                position,
                bytes
        ).track();
    }

    private static final String LOG_TAG =
            "StreamLowBandwidthAnalyticsEvent";
}
