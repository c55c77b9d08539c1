/*
 * Records two analytics events for the analytics capture screen: one when the screen is viewed and
 * one when it is completed. Each static entry point builds a private event subclass and calls
 * track() on it right away. Both events carry the same property under the shared key, with the
 * flag written as the string "True" or "False".
 */
package com.valvavan.skydroid.ui.onboarding.analytics;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;

public class OptedAnalytics {

    /**
     * The property key is shared by both event types, so changing it renames the property on both
     * events.
     */
    private final static String existingUserKey = "Existing user";

    public static void trackViewCaptureScreen(boolean existingUser) {
        new ViewAnalyticsCaptureScreenEvent(existingUser).track();
    }

    public static void trackCompleteCaptureScreen(boolean existingUser) {
        new CompleteAnalyticsCaptureScreenEvent(existingUser).track();
    }

    private static class ViewAnalyticsCaptureScreenEvent extends AbstractAnalyticsEvent {
        private final static String eventName = "View analytics capture screen";

        public ViewAnalyticsCaptureScreenEvent(boolean existingUser) {
            super(eventName);
            // The flag is stored as a capitalised string rather than a boolean, so existing users
            // report "True".
            setProperty(existingUserKey, (existingUser ? "True" : "False"));
        }

    }

    private static class CompleteAnalyticsCaptureScreenEvent extends AbstractAnalyticsEvent {
        private final static String eventName = "Complete analytics capture screen";

        public CompleteAnalyticsCaptureScreenEvent(boolean existingUser) {
            super(eventName);
            setProperty(existingUserKey, (existingUser ? "True" : "False"));
        }

    }
}
