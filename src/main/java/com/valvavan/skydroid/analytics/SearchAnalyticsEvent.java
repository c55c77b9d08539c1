/*
 * Records search interactions: cancelling a search, and opening a result along with the metadata
 * attribute that matched and the result's position. Both static entry points build a private event
 * and track it immediately. The source is optional in both.
 */
package com.valvavan.skydroid.analytics;

import android.support.annotation.NonNull;

import com.valvavan.skydroid.data.DocumentItem;

import valvavan.hapi.queries.MetadataKey;

public class SearchAnalyticsEvent {
    private SearchAnalyticsEvent() { /* All static. */ }

    /**
     * item and key must be non-null, because the constructor reads key.getValue() and the item's
     * file type.
     */
    public static void consumeSearchResult(AbstractAnalyticsEvent.Source source, @NonNull DocumentItem item,
                                              @NonNull MetadataKey key, int position) {
        new ConsumeSearchResultEvent(source, item, key, position).track();
    }

    public static void clearSearch(AbstractAnalyticsEvent.Source source) {
        new ClearSearchEvent(source).track();
    }

    private static class ClearSearchEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Cancel search";

        private ClearSearchEvent(Source source) {
            super(EVENT_NAME);

            // A null source leaves the Source property out instead of failing.
            if (source != null) {
                setProperty("Source", source.getValue());
            }
        }

    }

    private static class ConsumeSearchResultEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Consume search result";

        private static final String ATTRIBUTE_KEY = "Attribute";

        private static final String POSITION_KEY = "Position";

        private ConsumeSearchResultEvent(Source source, @NonNull DocumentItem item,
                                         @NonNull MetadataKey key, int position) {
            super(EVENT_NAME);

            if (source != null) {
                // Stores the Source object itself, whereas ClearSearchEvent stores
                // source.getValue().
                setProperty("Source", source);
            }

            // The chosen result's file type comes from the inherited setFileType.
            setFileType(item);

            setProperty(ATTRIBUTE_KEY, key.getValue());

            // The position is recorded exactly as passed, with no range check.
            setProperty(POSITION_KEY, position);
        }
    }
}
