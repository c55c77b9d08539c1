/*
 * Records a "Delete file" analytics event for a batch of document items and its source, built and
 * tracked in one static call.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.Preconditions;

import java.util.List;

public final class OrganizeContentAnalyticsEvent {
    private OrganizeContentAnalyticsEvent() { /* All static. */ }

    public static void deleteContent(List<? extends DocumentItem> items, AbstractAnalyticsEvent.Source source) {
        new DeleteContentEvent(items, source).track();
    }

    public static class DeleteContentEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Delete file";


        protected DeleteContentEvent(List<? extends DocumentItem> items, AbstractAnalyticsEvent.Source source) {
            super(EVENT_NAME);

            // The source is guarded first, because source.getValue() is read after the items are
            // added.
            Preconditions.checkNotNull(source);

            // Item properties come from the inherited trackItems; this constructor does not
            // inspect the list itself.
            trackItems(items);
            setProperty("Source", source.getValue());
        }
    }
}
