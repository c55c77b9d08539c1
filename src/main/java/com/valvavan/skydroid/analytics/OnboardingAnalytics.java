/*
 * Records the first-run onboarding funnel as analytics events: the welcome screen being dismissed,
 * the view-loop card being dismissed, the share card being shown and dismissed, and the three
 * steps of a first share. Each public static method builds one nested event and calls track() on
 * it at once, so callers never hold an event object. Every event writes ONBOARDING_VERSION under
 * ONBOARDING_ID_KEY. The card and welcome-screen events also read the session's UserData while
 * they are being built, so their pre-trial and shared-content values reflect that moment.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.auth.SkydroidValvavan;

import valvavan.UserData;

public class OnboardingAnalytics {

    /**
     * Every event below writes this under ONBOARDING_ID_KEY, so one edit here changes the value
     * for all of them.
     */
    private static final String ONBOARDING_VERSION = "v1";

    private static final String ONBOARDING_ID_KEY = "Onboarding Id";

    /** Boolean property key. */
    private static final String PRE_TRIAL_KEY = "Pre-trial";

    /** Boolean property key. */
    private static final String HAVE_SHARED_CONTENT_KEY = "Have shared content";


    /**
     * button must be non-null, because the constructor reads its label directly. Unlike the card
     * events, this event does not write the shared-content flag.
     */
    public static void dismissWelcomeScreen(DismissWelcomeScreenEvent.SelectedButton button) {
        new DismissWelcomeScreenEvent(button).track();
    }

    public static void dismissViewLoop() {
        new DismissViewLoopEvent().track();
    }

    public static void showShareCard() {
        new ShowShareCardEvent().track();
    }

    public static void dismissShareCard(DismissShareCardEvent.SelectedButton button) {
        new DismissShareCardEvent(button).track();
    }

    /**
     * selectionCount is recorded as given, with no range check.
     */
    public static void firstShareSelection(int selectionCount) {
        new FirstShareSelectionEvent(selectionCount).track();
    }

    public static void firstShareSelectRecipients(FirstShareSelectRecipientsEvent.Selection selection) {
        new FirstShareSelectRecipientsEvent(selection).track();
    }

    /**
     * Both counts are written as ints, and newLoop goes under the New Loop boolean key.
     */
    public static void firstShareComplete(int selectionCount, int recipientCount, boolean newLoop) {
        new FirstShareCompleteEvent(selectionCount, recipientCount, newLoop).track();
    }

    private static class FirstShareCompleteEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "First share complete";

        private static final String SELECTION_COUNT_KEY = "Selection count";

        private static final String RECIPIENT_COUNT_KEY = "Recipient count";

        /** Boolean property key. */
        private static final String NEW_LOOP_KEY = "New Loop";


        private FirstShareCompleteEvent(int selectionCount, int recipientCount, boolean newLoop) {
            super(EVENT_NAME);

            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
            setProperty(SELECTION_COUNT_KEY, selectionCount);
            setProperty(RECIPIENT_COUNT_KEY, recipientCount);
            setProperty(NEW_LOOP_KEY, newLoop);
        }
    }

    public static class FirstShareSelectRecipientsEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "First share select recipients";

        private static final String SELECTION_MADE_KEY = "Selection made";


        /**
         * Maps each choice to the label sent as the Selection made value. For example, LOOP
         * records "Existing Loop" rather than its constant name.
         */
        public enum Selection {
            CONTACT("Contact"),
            LOOP("Existing Loop");

            private String value;

            Selection(String value) {
                this.value = value;
            }
        }

        /**
         * selection must be non-null, because its label is read directly.
         */
        private FirstShareSelectRecipientsEvent(Selection selection) {
            super(EVENT_NAME);

            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
            setProperty(SELECTION_MADE_KEY, selection.value);
        }
    }

    private static class FirstShareSelectionEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "First share selection";

        private static final String SELECTION_COUNT_KEY = "Selection count";


        private FirstShareSelectionEvent(int selectionCount) {
            super(EVENT_NAME);

            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
            setProperty(SELECTION_COUNT_KEY, selectionCount);
        }

    }

    public static class DismissShareCardEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Dismiss share card";

        private static final String BUTTON_PRESSED_KEY = "Button pressed";


        public enum SelectedButton {
            TRY_SHARING("Try sharing"),
            LATER("Later");

            private String propertyValue;

            SelectedButton(String propertyValue) {
                this.propertyValue = propertyValue;
            }
        }

        private DismissShareCardEvent(SelectedButton button) {
            super(EVENT_NAME);

            // Fetches the session's UserData through doWithSession and ignores the lambda's second
            // argument. The result may be null. The next two lines handle that case by writing
            // false for both flags.
            UserData userData = SkydroidValvavan.doWithSession((session, ignored) -> session.getUserData());
            setProperty(PRE_TRIAL_KEY, userData != null ? userData.isEligibleForTrial() : false);
            setProperty(HAVE_SHARED_CONTENT_KEY, (userData != null && userData.hasSharedContent()));
            setProperty(BUTTON_PRESSED_KEY, button.propertyValue);
            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
        }
    }

    private static class ShowShareCardEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Show share card";


        private ShowShareCardEvent() {
            super(EVENT_NAME);

            // This uses the same session lookup and null fallback as DismissShareCardEvent, but
            // writes no button property.
            UserData userData = SkydroidValvavan.doWithSession((session, ignored) -> session.getUserData());
            setProperty(PRE_TRIAL_KEY, userData != null ? userData.isEligibleForTrial() : false);
            setProperty(HAVE_SHARED_CONTENT_KEY, (userData != null && userData.hasSharedContent()));
            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
        }
    }

    private static class DismissViewLoopEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Dismiss view loop card";


        private DismissViewLoopEvent() {
            super(EVENT_NAME);

            // This uses the same session lookup and null fallback as the share card events, so a
            // null UserData records false for both flags.
            UserData userData = SkydroidValvavan.doWithSession((session, ignored) -> session.getUserData());
            setProperty(PRE_TRIAL_KEY, userData != null ? userData.isEligibleForTrial() : false);
            setProperty(HAVE_SHARED_CONTENT_KEY, (userData != null && userData.hasSharedContent()));
            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
        }

    }

    public static class DismissWelcomeScreenEvent extends AbstractAnalyticsEvent {
        private static final String EVENT_NAME = "Dismiss welcome screen";

        private static final String BUTTON_PRESSED_KEY = "Button pressed";

        /**
         * The labels differ from the constant names. For example, GALLERY records "Upload all" and
         * IMPORT records "Selective upload".
         */
        public enum SelectedButton {
            GALLERY("Upload all"),
            IMPORT("Selective upload"),
            LATER("Later"),
            SHOW_SHARED_STUFF_FIRST("Show me the stuff shared with me first");

            private String propertyValue;

            SelectedButton(String propertyValue) {
                this.propertyValue = propertyValue;
            }
        }


        private DismissWelcomeScreenEvent(SelectedButton button) {
            super(EVENT_NAME);

            // Only the pre-trial flag is taken from UserData here, and a null UserData yields
            // false.
            UserData userData = SkydroidValvavan.doWithSession((session, ignored) -> session.getUserData());
            setProperty(PRE_TRIAL_KEY, userData != null ? userData.isEligibleForTrial() : false);
            setProperty(BUTTON_PRESSED_KEY, button.propertyValue);
            setProperty(ONBOARDING_ID_KEY, ONBOARDING_VERSION);
        }
    }
}
