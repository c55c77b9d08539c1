/*
 * Drives the signed-in app through Robolectric to check several screens and stored values. It
 * covers settings toggles, settings pages opened as a web view or as a mail chooser, a settings
 * page surviving activity recreation, stored upgrade values rewritten when a session starts, and
 * the consent screen followed by the welcome modal on the feed. Each test starts its own
 * LocalCloud and signs in through Accounts. In a finally block it calls Accounts.settle before
 * stopping the cloud, and new tests should keep that order. Views are found either by resource
 * name through Host.find or by class through shown, which returns the first visible instance under
 * the window's decor view. settle advances the main looper's clock for screen changes that are
 * animated.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.host.AppLauncher.Host;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.settings.SkydroidSettingsActivity;
import com.valvavan.skydroid.settings.fragment.WebViewFragment;
import com.valvavan.skydroid.settings.view.SettingsToggleRowView;
import com.valvavan.skydroid.ui.onboarding.OnboardingAnalyticsOptedScreen;
import com.valvavan.skydroid.ui.onboarding.OnboardingModalWelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.engine.LocalCloud;
import valvavan.UpGateway;
import valvavan.UserData;

/** Onboarding on the feed (analytics consent, welcome modal), the settings screen, upgrade policies. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsOnboardingTest {

    @Test
    public void settingsUploadToggles() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            MainActivity main = Accounts.signedIn(local);
            Activity settings = Host.run(new Intent(main, SkydroidSettingsActivity.class));
            SkydroidSettings stored = SkydroidSettings.getInstance();

            // The current value is read first so the toggle is flipped from whatever the stored
            // default is, and the assertion holds for either starting state. The setter is
            // expected to write through to SkydroidSettings at once, with no idle in between.
            boolean cellular = stored.isCellularUploadsEnabled();
            ((SettingsToggleRowView) Host.find(settings, "cellularUploadSwitch")).setChecked(!cellular);
            assertEquals(!cellular, stored.isCellularUploadsEnabled());

            ((SettingsToggleRowView) Host.find(settings, "galleryUploadSwitch")).setChecked(true);
            ((SettingsToggleRowView) Host.find(settings, "galleryUploadSwitch")).setChecked(false);
            // The gallery value is read only after the looper has run, so any work the switch
            // posts has completed first.
            Host.idle();
            assertFalse(stored.isAutoUploadPhotosEnabled());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void settingsWebPagesAndFeedback() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            Activity settings = Host.run(new Intent(Accounts.signedIn(local), SkydroidSettingsActivity.class));
            // Tapping the terms row is expected to show a WebViewFragment whose WebView last
            // loaded exactly the TOS_URL from ServerConfig. The idle lets the fragment transaction
            // finish first.
            Host.find(settings, "tosPref").performClick();
            Host.idle();
            assertEquals(WebViewFragment.class.getName(), Host.shownFragment(settings));
            assertEquals(ServerConfig.getInstance().getUrl(ServerConfig.Key.TOS_URL),
                    shadowOf((WebView) shown(settings, WebView.class)).getLastLoadedUrl());
            // Going back before the feedback tap returns to the settings list, so the feedbackPref
            // row can be found again.
            settings.onBackPressed();
            Host.idle();

            Host.find(settings, "feedbackPref").performClick();
            // getNextStartedActivity takes the next intent from Robolectric's record of started
            // activities. The chooser is expected to wrap, in EXTRA_INTENT, a SENDTO intent with a
            // mailto: URI.
            Intent chooser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void settingsKeepsTheOpenPageAcrossARotation() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            // buildActivity(...).setup() runs the activity through create, start and resume. It
            // returns a controller whose recreate can later stand in for a rotation.
            ActivityController<SkydroidSettingsActivity> settings = Robolectric.buildActivity(
                    SkydroidSettingsActivity.class, new Intent(Accounts.signedIn(local), SkydroidSettingsActivity.class)).setup();
            Host.idle();
            Host.find(settings.get(), "tosPref").performClick();
            Host.idle();

            // recreate destroys the activity and builds a new instance, so settings.get() now
            // returns a different object. The assertion checks that the web view page was restored
            // rather than the settings list.
            settings.recreate();
            Host.idle();
            assertEquals(WebViewFragment.class.getName(), Host.shownFragment(settings.get()));
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void upgradePoliciesRunAtSessionCreation() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            Accounts.signedIn(local);
            SkydroidSettings stored = SkydroidSettings.getInstance();
            // As an older version left them: an older API on the gateway, an older version code.
            Accounts.endProcess();
            stored.setGateway(new UpGateway(local.endpoint(), "v7"));
            stored.setLastVersionCode(220);

            Activity next = Accounts.startApp();
            assertTrue("shown: " + next, next instanceof MainActivity);
            // Session creation is where the upgrade policies are expected to run, so the stored
            // values are read only after isSessionActive holds, polled for up to 15 s.
            assertTrue(Host.waitFor(SkydroidValvavan::isSessionActive, 15000));
            // The gateway stored with "v7" is expected to carry the local cloud's service version
            // afterwards, and the version code 220 is expected to have been replaced by 438.
            assertEquals(local.serviceVersion(), stored.getGateway().getServiceVersion());
            assertEquals(438, stored.getLastVersionCode());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void consentScreenThenWelcomeModalOnTheFeed() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            MainActivity main = Accounts.signedIn(local);
            // The consent screen appears some time after sign-in, so it is polled for up to 10 s
            // before its views are used.
            assertTrue(Host.waitFor(() -> shown(main, OnboardingAnalyticsOptedScreen.class) != null, 10000));
            View consent = shown(main, OnboardingAnalyticsOptedScreen.class);
            ((SettingsToggleRowView) consent.findViewById(R.id.analytics_setting)).setChecked(true);
            // On this screen the emailSignInButton id is the button that submits the choice.
            consent.findViewById(R.id.emailSignInButton).performClick();
            // settle is used here rather than a single idle because the consent screen slides out
            // and the welcome modal slides in on the looper clock.
            settle(() -> shown(main, OnboardingModalWelcomeScreen.class) != null);
            assertNull(shown(main, OnboardingAnalyticsOptedScreen.class));
            // The account is read back through the session's user service, so the assertions check
            // what was saved to the account, not just the toggle's state. The last-reviewed field
            // is expected to be set as well.
            UserData saved = SkydroidValvavan.doWithSession((v, args) -> v.getSession().getUserService().getUserAccount());
            assertTrue(saved.isOptedIntoAnalytics());
            assertFalse(saved.isLastReviewedUnset());

            // Skipping the welcome modal must both remove it from view and clear the
            // shouldShowWelcomeScreen flag in settings.
            shown(main, OnboardingModalWelcomeScreen.class).findViewById(R.id.skipButton).performClick();
            settle(() -> shown(main, OnboardingModalWelcomeScreen.class) == null);
            assertFalse(SkydroidSettings.getInstance().shouldShowWelcomeScreen());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    /** Runs the main looper with its clock (the screens slide in and out) until the condition holds. */
    private static void settle(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time, for
        // at most 100 rounds. That gives up to 10 s of looper time and about 2 s of real sleep,
        // plus whatever time the condition checks take.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition that turns true in the
        // last round still passes, and one that never does fails here.
        assertTrue(condition.call());
    }

    /**
     * Returns the first visible view of the given class anywhere in the activity's window, or
     * null.
     */
    private static View shown(Activity activity, Class<?> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static View find(View view, Class<?> type) {
        // isShown also requires every ancestor to be visible, so a matching view inside a hidden
        // container is skipped.
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        // Children are searched depth first in child order and the first visible match wins, so
        // with several instances the one earliest in the tree is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
