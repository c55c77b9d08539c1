/*
 * Records a "Send to external app" event for a set of document items. It captures the share
 * destination, whether the send started from search, the source, and the items themselves.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.Preconditions;

import java.util.List;

public class SendToExternalAppAnalyticsEvent {

    public static void sendToExternalApp(
            String shareDestination,
            List<? extends DocumentItem> items,
            boolean searchActivity,
            AbstractAnalyticsEvent.Source source) {
        new SendToExternalAppEvent(
                shareDestination, items, searchActivity, source
        ).track();
    }

    private static class SendToExternalAppEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Send to external app";

        private static final String SHARE_DESTINATION_KEY = "Share destination";

        private static final String SEARCH_ACTIVITY_KEY = "Search activity";


        protected SendToExternalAppEvent(
                String shareDestination,
                List<? extends DocumentItem> items,
                boolean searchActivity,
                Source source) {

            super(EVENT_NAME);

            // The source is checked first, ahead of trackItems, because source.getValue() is read
            // right after the items are added.
            Preconditions.checkNotNull(source);

            trackItems(items);
            setProperty("Source", source.getValue());
            // shareDestination is written as given, with no null check.
            setProperty(SHARE_DESTINATION_KEY, shareDestination);
            setProperty(SEARCH_ACTIVITY_KEY, searchActivity);
        }
    }
}
