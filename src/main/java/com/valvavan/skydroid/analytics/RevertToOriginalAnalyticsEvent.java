/*
 * Records a "Revert to original" event for one document item, with the item's file type and the
 * source.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.DocumentItem;

public class RevertToOriginalAnalyticsEvent {

    public static void revertToOriginal(DocumentItem item, AbstractAnalyticsEvent.Source source) {
        new RevertToOriginalEvent(item, source).track();
    }

    private static class RevertToOriginalEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Revert to original";

        private RevertToOriginalEvent(
                DocumentItem item,
                Source source) {

            super(EVENT_NAME);

            // The file type comes from the inherited setFileType.
            setFileType(item);
            // Passes the Source object itself, not source.getValue() as the delete and send events
            // in this package do.
            setProperty(
                    "Source",
                    source);
        }

    }

}
