/*
 * Records a "Selective upload" event with the number of items chosen, the upload context and the
 * source.
 */
package com.valvavan.skydroid.analytics;

public class SelectiveUploadAnalyticsEvent extends AbstractAnalyticsEvent {

    private static final String EVENT_NAME = "Selective upload";

    private static final String CONTEXT_KEY = "Context";
    private static final String SOURCE_KEY = "Source";
    private static final String ITEM_COUNT_KEY = "Item count";

    /**
     * context is an UploadAnalyticsEvent.Source, while source is the inherited Source type. Both
     * are stored as objects, not as getValue() strings.
     */
    private SelectiveUploadAnalyticsEvent(
            int itemCount, UploadAnalyticsEvent.Source context, Source source) {

        super(EVENT_NAME);

        setProperty(CONTEXT_KEY, context);
        setProperty(SOURCE_KEY, source);
        setProperty(ITEM_COUNT_KEY, itemCount);
    }

    public static void selectiveUpload(
            int itemCount, UploadAnalyticsEvent.Source context, Source source) {

        new SelectiveUploadAnalyticsEvent(
                itemCount,
                context,
                source).track();
    }
}
