/*
 * Builds a "Scrolling stopped" event holding the number of screens scrolled and the view type,
 * writing a verbose log line first.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.util.UpLog;

public final class ScrollingStoppedAnalyticsEvent
extends AbstractAnalyticsEvent {

    public static final String EVENT_NAME =
            "Scrolling stopped";

    public static final String SCREENS_SCROLLED_KEY =
            "# of screens scrolled";

    private ScrollingStoppedAnalyticsEvent(
            int screens, ViewType viewType) {

        super(EVENT_NAME);

        setProperty(SCREENS_SCROLLED_KEY, screens);
        // The view type is stored through toString(), so the recorded text is whatever ViewType
        // returns there.
        setProperty("This view", viewType.toString());
    }

    public static void scrollingStopped(
            int screens, ViewType viewType) {

        // This log line is written on every call, before the event is built.
        UpLog.verbose("SkydroidAnalytics",
                "ScrollingStoppedAnalyticsEvent :: "
                        +"Scrolled "+screens+" screens on "+viewType);
        new ScrollingStoppedAnalyticsEvent(
                screens,
                viewType
        ).track();
    }

    /**
     * Answers false to the inherited shouldTrack check for this event type.
     */
    @Override
    protected boolean shouldTrack() { return false; }
}
