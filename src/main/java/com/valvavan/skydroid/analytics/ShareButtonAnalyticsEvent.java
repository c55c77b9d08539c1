/*
 * Records presses of the share button and the step at which a share flow was abandoned. pressShare
 * and pressShareFromSiv both build PressShareAnalyticsEvent and differ only in the two flags they
 * pass. abortShare records the AbortShareStep by its label.
 */
package com.valvavan.skydroid.analytics;

public class ShareButtonAnalyticsEvent {

    public static void pressShare(AbstractAnalyticsEvent.Source source, boolean selectedFirst) {
        // On this path From SIV is always false, and selectedFirst comes from the caller.
        new PressShareAnalyticsEvent(source, selectedFirst, false).track();
    }

    public static void pressShareFromSiv(AbstractAnalyticsEvent.Source source) {
        // A share from SIV always counts as selected first, so both flags are true.
        new PressShareAnalyticsEvent(source, true, true).track();
    }

    public static void abortShare(AbstractAnalyticsEvent.Source source, AbortShareStep step) {
        new AbortShareAnalyticsEvent(source, step).track();
    }

    private static final class PressShareAnalyticsEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Press share";

        private static final String SELECTED_FIRST_KEY = "Selected first";

        private static final String FROM_SIV_KEY = "From SIV";


        private PressShareAnalyticsEvent(Source source, boolean selectedFirst, boolean fromSiv) {
            super(EVENT_NAME);

            // Stores the Source object itself rather than its label.
            setProperty("Source", source);
            setProperty(SELECTED_FIRST_KEY, selectedFirst);
            setProperty(FROM_SIV_KEY, fromSiv);
        }
    }

    private static final class AbortShareAnalyticsEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Abort share";

        private static final String STEP_KEY = "Step";

        private AbortShareAnalyticsEvent(Source source, AbortShareStep step) {

            super(EVENT_NAME);

            setProperty("Source", source);
            // step must be non-null, because its label is read through getValue().
            setProperty(STEP_KEY, step.getValue());
        }
    }

    /**
     * These labels are recorded under Step. For example, PICK_PEOPLE records "Pick People".
     */
    public enum AbortShareStep {
        CHOOSE_STUFF("Choose Stuff"),
        ITEMS_SELECTED("Items Selected"),
        PREPARING_DOWNLOAD("Preparing Download"),
        PICK_PEOPLE("Pick People"),
        CONFIRM_SHARE("Confirm Share");

        private final String value;

        AbortShareStep(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }
    }
}
