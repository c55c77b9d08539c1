/*
 * Walks the e-mail sign-up wizard in LoginActivity against a LocalCloud. Each step types into a
 * field found by resource name, taps the shared emailSignInButton and checks which fragment is
 * shown. Along the way it checks an unknown promo code, a weak password, and the awaiting-e-mail
 * screen with a resend. It then checks that confirming the mail moves on to MainActivity with
 * stored credentials. The second test shows the password step directly and checks that back,
 * pressed during the password check, leaves the activity open on another step.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.host.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.engine.LocalCloud;

/** The e-mail sign-up wizard: provider, legal, promo code, name, e-mail, password; awaiting e-mail; signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignUpTest {

    @Test
    public void wizardAwaitsConfirmationThenSignsIn() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            // The promotion exists on the cloud before the wizard reaches the promo step, where
            // the code is checked.
            local.cloud.createPromotion("SPRING30", 30);
            // freshInstall leaves the app signed out, so startApp is expected to show
            // LoginActivity and the cast holds.
            Accounts.freshInstall();
            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);

            click(login, "emailSignInButton");                 // carousel: sign up
            assertShown(login, HelloFragment.class);
            click(login, "emailSignInButton");                 // provider: e-mail
            assertShown(login, CaptureLegalAgreementFragment.class);
            click(login, "emailSignInButton");                 // legal: agree
            assertShown(login, CapturePromotionalCodeFragment.class);

            // The promo code is checked over HTTP at the login screen's gateway: unknown, then known.
            type(login, "layoutEditPromotionalCode_editText", "NOPE");
            click(login, "emailSignInButton");
            // An unknown code is expected to keep the promo fragment and reveal the
            // continue-without-code button. Polling for that button for up to 10 s waits out the
            // HTTP check.
            assertTrue(AppLauncher.Host.waitFor(() -> AppLauncher.Host.find(login, "buttonContinueWithoutCode") != null, 10000));
            assertShown(login, CapturePromotionalCodeFragment.class);
            // The code typed in lower case is expected to match the upper-case promotion, since
            // the wizard must then reach the first-name field.
            type(login, "layoutEditPromotionalCode_editText", "spring30");
            click(login, "emailSignInButton");
            assertTrue(AppLauncher.Host.waitFor(() -> AppLauncher.Host.find(login, "layoutEditFirstName_editText") != null, 10000));

            type(login, "layoutEditFirstName_editText", "Ada");
            type(login, "layoutEditLastName_editText", "Lovelace");
            click(login, "emailSignInButton");
            type(login, "layoutEditEmailAddress_editText", "ada@example.org");
            click(login, "emailSignInButton");
            assertShown(login, CapturePasswordFragment.class);

            // The engine rejects a weak password; the field shows why and the wizard stays.
            type(login, "layoutEditPassword_editText", "abc");
            click(login, "emailSignInButton");
            // The condition is never true, so this pauses for up to 1500 ms and its result is
            // ignored. The pause gives the engine time to answer before the fragment is checked.
            AppLauncher.Host.waitFor(() -> false, 1500);
            assertShown(login, CapturePasswordFragment.class);
            type(login, "layoutEditPassword_editText", "Engine4ever");
            click(login, "emailSignInButton");

            assertTrue(AppLauncher.Host.waitFor(() -> {
                // Each poll advances the looper clock by 100 ms so animated transitions can
                // finish, for up to 30 s of waiting.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return AwaitingEmailFragment.class.getName().equals(AppLauncher.Host.shownFragment(login));
            }, 30000));
            assertFalse(local.cloud.mailTo("ada@example.org").isEmpty());
            // The mail count is taken before the resend tap, so the wait below passes only once at
            // least one more mail has arrived.
            int mails = local.cloud.mailTo("ada@example.org").size();
            click(login, "buttonResendEmail");
            assertTrue(AppLauncher.Host.waitFor(() -> local.cloud.mailTo("ada@example.org").size() > mails, 10000));

            // Confirmed through the mail: the screen's next sign-in attempt opens the main screen.
            Accounts.confirm(local.cloud, "ada@example.org");
            // The screen fades to its "done" image and moves on 2 s later (animation clock).
            assertTrue(AppLauncher.Host.waitFor(() -> {
                // Advancing 250 ms per poll covers the 2 s delay in about eight polls of looper
                // time.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
                return login.isFinishing();
            }, 20000));
            Activity main = AppLauncher.Host.follow(login);
            assertTrue("shown: " + main, main instanceof MainActivity);
            assertTrue(SkydroidValvavan.hasStoredCredentials());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void backWhileThePasswordIsCheckedLeavesTheWizardRunning() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            Accounts.freshInstall();
            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);
            // Setting the e-mail and showing the password fragment directly skips the earlier
            // steps, which this test does not need.
            login.getSignUpUserInfo().setEmail("ada@example.org");
            login.showFragment(CapturePasswordFragment.newInstance(), true);
            AppLauncher.Host.idle();

            // Continue, then back before the engine has answered the password check.
            type(login, "layoutEditPassword_editText", "Engine4ever");
            AppLauncher.Host.find(login, "emailSignInButton").performClick();
            // Back is pressed right after the click, with no idle in between, so it lands while
            // the password check is still pending.
            login.onBackPressed();
            AppLauncher.Host.waitFor(() -> false, 1500);

            // The activity must stay open and the password fragment must no longer be shown, so
            // back moved the wizard to another step rather than closing it.
            assertFalse(login.isFinishing());
            assertFalse(CapturePasswordFragment.class.getName().equals(AppLauncher.Host.shownFragment(login)));
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    /**
     * Each helper runs Host.idle after acting, so posted work and fragment changes finish before
     * the next step reads the screen.
     */
    static void click(Activity activity, String id) {
        AppLauncher.Host.find(activity, id).performClick();
        AppLauncher.Host.idle();
    }

    static void type(Activity activity, String id, String text) {
        ((EditText) AppLauncher.Host.find(activity, id)).setText(text);
        AppLauncher.Host.idle();
    }

    static void assertShown(Activity activity, Class<?> fragment) {
        assertEquals(fragment.getName(), AppLauncher.Host.shownFragment(activity));
    }
}
