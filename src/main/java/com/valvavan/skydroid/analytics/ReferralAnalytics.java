/*
 * Records the referral flow: the referral flow card being viewed and dismissed, the referral
 * screen being opened from the flow card or from account settings, and the share or copy action
 * taken on that screen. Each static method builds its nested event and tracks it immediately. The
 * enums carry the label strings that become property values.
 */
package com.valvavan.skydroid.analytics;

public class ReferralAnalytics {

    public static void viewReferralFlowCard() {
        new ViewReferralFlowCardEvent().track();
    }

    public static void dismissReferralFlowCard(DismissReferralFlowCardEvent.ButtonPressed button) {
        new DismissReferralFlowCardEvent(button).track();
    }

    public static void viewReferralScreen(Source source) {
        new ViewReferralScreenEvent(source).track();
    }

    public static void referralAction(ReferralActionEvent.ButtonPressed button) {
        new ReferralActionEvent(button).track();
    }

    /**
     * Records where the referral screen was opened. FLOW records "Flow card" and SETTINGS records
     * "Account settings".
     */
    public enum Source {
        FLOW("Flow card"),
        SETTINGS("Account settings");

        private String value;

        Source(String value) {
            this.value = value;
        }
    }

    private static class ViewReferralFlowCardEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "View referral flow card";

        private ViewReferralFlowCardEvent() {
            // This event carries only its name and no properties.
            super(EVENT_NAME);
        }
    }

    public static class DismissReferralFlowCardEvent
    extends AbstractAnalyticsEvent {

        private static final String EVENT_NAME =
                "Dismiss referral flow card";

        private static final String BUTTON_PRESSED_KEY =
                "Button pressed";

        public enum ButtonPressed {
            REFER("Refer friends"), LATER("Later");

            private String value;

            ButtonPressed(String value) {
                this.value = value;
            }
        }

        private DismissReferralFlowCardEvent(
                ButtonPressed button) {

            super(EVENT_NAME);
            // button must be non-null, because its label is read directly.
            setProperty(BUTTON_PRESSED_KEY, button.value);
        }

    }

    private static class ViewReferralScreenEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "View referral screen";

        private ViewReferralScreenEvent(ReferralAnalytics.Source source) {
            super(EVENT_NAME);
            // Writes the enum's label, not its constant name, under the Source key.
            setProperty("Source", source.value);
        }
    }

    public static class ReferralActionEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Act on referral screen";

        public enum ButtonPressed {
            SHARE_CODE("Share my code"),
            COPY_CODE("Copy my code");

            private String value;

            ButtonPressed(String value) {
                this.value = value;
            }
        }

        private ReferralActionEvent(ButtonPressed button) {
            super(EVENT_NAME);
            // The button label, for example "Copy my code", is stored under the Source key rather
            // than under a separate button key.
            setProperty("Source", button.value);
        }
    }
}
