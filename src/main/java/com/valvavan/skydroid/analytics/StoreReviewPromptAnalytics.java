/*
 * Records how the store-review prompt cards are dismissed. The survey card is answered with
 * whether the user is enjoying the app. The rating and feedback cards are closed with one of the
 * ButtonChoice labels. Each static method builds its event and tracks it immediately.
 */
package com.valvavan.skydroid.analytics;

public class StoreReviewPromptAnalytics {

    /**
     * The rating and feedback card events share this key, so both report their choice under the
     * same property.
     */
    private static final String BUTTON_PRESSED_KEY = "Button pressed";

    /**
     * One enum serves both the rating and feedback cards, and nothing limits which choice each
     * card passes. For example, FEEDBACK records "Send feedback".
     */
    public enum ButtonChoice {
        RATE_NOW("Rate now"),
        LATER("Later"),
        NO_THANKS("No thanks"),
        FEEDBACK("Send feedback");

        private final String value;

        ButtonChoice(String value) {
            this.value = value;
        }
    }

    public static void dismissSurveyCard(boolean enjoyingValvavan) {
        new DismissSurveyCardEvent(enjoyingValvavan).track();
    }

    public static void dismissRatingCard(ButtonChoice choice) {
        new DismissRatingCardEvent(choice).track();
    }

    public static void dismissFeedbackCard(ButtonChoice choice) {
        new DismissFeedbackCardEvent(choice).track();
    }

    private static class DismissSurveyCardEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Dismiss survey card";

        private static final String ENJOYING_VALVAVAN_KEY = "Enjoying valvavan";

        public DismissSurveyCardEvent(boolean enjoyingValvavan) {
            super(EVENT_NAME);
            // The answer is stored as a boolean, not as a button label.
            setProperty(ENJOYING_VALVAVAN_KEY, enjoyingValvavan);
        }
    }

    private static class DismissRatingCardEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Dismiss rate valvavan card";

        public DismissRatingCardEvent(ButtonChoice choice) {
            super(EVENT_NAME);
            // choice must be non-null, because its label is read directly.
            setProperty(BUTTON_PRESSED_KEY, choice.value);
        }
    }

    private static class DismissFeedbackCardEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Dismiss feedback card";

        public DismissFeedbackCardEvent(ButtonChoice choice) {
            super(EVENT_NAME);
            setProperty(BUTTON_PRESSED_KEY, choice.value);
        }
    }
}
