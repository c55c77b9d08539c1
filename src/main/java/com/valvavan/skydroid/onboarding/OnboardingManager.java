package com.valvavan.skydroid.onboarding;

import android.view.ViewGroup;

import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.fragments.DataArrayFragment;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.onboarding.OnboardingAnalyticsOptedScreen;
import com.valvavan.skydroid.ui.onboarding.OnboardingModalWelcomeScreen;

import valvavan.UserData;

/**
 * Manager of onboarding statuses.
 */
public class OnboardingManager {

    /** Logging. */
    private static final String TAG = OnboardingManager.class.getSimpleName();

    /** Settings in force. */
    private final SkydroidSettings settings;

    /**
     * Constructor.
     */
    public OnboardingManager() {

        // Initialize the settings.
        settings = SkydroidSettings.getInstance();
    }

    /**
     * Get an instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static OnboardingManager getInstance() {

        // The holder class loads only on the first call here, so the instance is created lazily
        // and JVM class initialization ensures it is built once.
        return InstanceHolder.instance;
    }

    /**
     * Show all features appropriate for onboarding.
     */
    public void showOnboarding(final DataArrayFragment dataArrayFragment) {

        // Only activity-feed fragments get onboarding; any other DataArrayFragment, or null, shows
        // nothing.
        if (dataArrayFragment instanceof ActivityFeedFragment) {
            showOnboardingForFeed((ActivityFeedFragment) dataArrayFragment);
        }
    }

    /**
     * Show all features appropriate for onboarding the activity feed.
     *
     * @param feedFragment The feed fragment on which to show onboarding.
     */
    private void showOnboardingForFeed(final ActivityFeedFragment feedFragment) {

        // If the user has yet to review the analytics settings, provide an opportunity to do so.
        // If onboarding was shown for this, don't show anything more.
        if (!showAnalyticsOptedScreen(feedFragment)) {

            // See if we should show the Skydroid welcome screen.
            if (settings.shouldShowWelcomeScreen()) {
                OnboardingModalWelcomeScreen welcomeScreen =
                        new OnboardingModalWelcomeScreen(feedFragment.getActivity());
                // The welcome screen shows only when the root view's parent is a ViewGroup, but
                // first-time use is cleared below either way.
                if (feedFragment.getRootView().getParent() instanceof ViewGroup) {
                    welcomeScreen.setDelegate(feedFragment.createWelcomeDelegate());
                    welcomeScreen.show((ViewGroup) feedFragment.getRootView().getParent());
                }
            }

            // Note that this is no longer the first run.
            settings.setFirstTimeUse(false);
        }
    }

    /**
     * Show the screen that prompts the user to review whether they've opted for analytics. If this
     * user has never opted or elected against analytics, we use this as an opportunity to ask.
     *
     * @param feedFragment The feed fragment on which to show onboarding.
     *
     * @return <code>true</code> if the screen shows, <code>false</code> otherwise.
     */
    @SuppressWarnings("MethodOnlyUsedFromInnerClass")
    private boolean showAnalyticsOptedScreen(final ActivityFeedFragment feedFragment) {

        // If we have user data and this hasn't been reviewed before, show screen.
        SkydroidValvavan.ValvavanCallback callback = (valvavan, args) -> valvavan.getUserData();
        // A null user data counts as reviewed, so no analytics prompt appears and the
        // welcome-screen path runs instead.
        UserData ud = (UserData) SkydroidValvavan.doWithSession(callback, new Object[0]);
        boolean unreviewed = ud != null && ud.isLastReviewedUnset();
        if (unreviewed) {

            // Show the analytics opted screen.
            OnboardingAnalyticsOptedScreen screen =
                    new OnboardingAnalyticsOptedScreen(feedFragment.getActivity());
            // The result is true whenever review is unset, even if no parent ViewGroup let the
            // screen show; the caller then skips the welcome screen and the first-run flag.
            if (feedFragment.getRootView().getParent() instanceof ViewGroup) {
                screen.setDelegate(feedFragment.createAnalyticsDelegate());
                screen.show((ViewGroup) feedFragment.getRootView().getParent());
            }
        }

        // Let the caller know if we should say we're onboarding helpers now.
        return unreviewed;
    }

    /**
     * Holder for the singleton instance.
     *
     */
    private static class InstanceHolder {

        /** The singleton instance. */
        private static OnboardingManager instance = new OnboardingManager();
    }
}
