/*
 * Checks signing in through the login screen against a LocalCloud account. A wrong password keeps
 * LoginActivity open with a visible, non-empty error. The right password finishes it and opens
 * MainActivity on the activity feed. A later start after Accounts.endProcess resumes the session
 * from stored credentials without the login screen. The cloud is stopped in a finally block after
 * Accounts.settle, so a failed assertion still stops it.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.settings.SkydroidSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.engine.LocalCloud;

/** Signing in by e-mail and password through the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignInTest {

    @Test
    public void wrongPasswordShowsErrorRightOneOpensMain() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            Accounts.createAccount(local, "ada@example.org", "Engine4ever");
            LoginActivity login = (LoginActivity) Accounts.startApp();
            // The login activity is pointed at the local cloud before any sign-in attempt, so both
            // attempts reach the account created above.
            Accounts.useCloud(login, local);

            Activity shown = AppLauncher.Host.signIn(login, "ada@example.org", "wrong-password");
            assertTrue(shown instanceof LoginActivity);
            TextView error = (TextView) AppLauncher.Host.find(shown, "signInError");
            assertEquals(View.VISIBLE, error.getVisibility());
            assertTrue(error.getText().length() > 0);

            AppLauncher.Host.signIn(shown, "ada@example.org", "Engine4ever");
            // The login activity finishing signals a successful sign-in; only then does
            // Host.follow give the activity it started.
            assertTrue(AppLauncher.Host.waitFor(shown::isFinishing, 15000));
            Activity main = AppLauncher.Host.follow(shown);
            assertTrue("shown: " + main, main instanceof MainActivity);
            assertEquals(ActivityFeedFragment.class.getName(), AppLauncher.Host.shownFragment(main));
            // Signed in: the account token is stored for the next start.
            assertTrue(SkydroidValvavan.hasStoredCredentials());
            assertTrue(SkydroidSettings.getInstance().getAccountToken() != null);

            // Next start: the stored token resumes the session without the login screen.
            Accounts.endProcess();
            // No session is active after endProcess, so the session that later becomes active has
            // to come from what was stored.
            assertFalse(SkydroidValvavan.isSessionActive());
            Activity next = Accounts.startApp();
            assertTrue("shown: " + next, next instanceof MainActivity);
            assertTrue(AppLauncher.Host.waitFor(SkydroidValvavan::isSessionActive, 15000));
            // The stored username matching the created account checks that the resumed session
            // belongs to it.
            assertEquals("ada@example.org", SkydroidSettings.getInstance().getAccountUsername());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }
}
