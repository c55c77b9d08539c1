/*
 * Drives two sign-in challenges against a LocalCloud: an updated terms-of-service screen and a
 * two-factor code sheet. Each test makes a confirmed account with the Accounts helpers and
 * switches the challenge on in the cloud. It then ends the in-memory session and starts the app at
 * a login screen pointed at that cloud. It checks first that declining or canceling leaves no
 * stored credentials, then that accepting reaches MainActivity. Host.waitFor polls each condition
 * with a timeout, and the finally block lets background work settle before the cloud stops.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.host.AppLauncher.Host;
import com.valvavan.skydroid.tos.ToSAgreementUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.engine.Cloud;
import standin.engine.LocalCloud;

/** The challenges of a sign-in: two-factor code sheet, and updated terms of service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChallengeTest {

    @Test
    public void termsUpdateDeclinedKeepsLoginAcceptedOpensMain() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            Accounts.createAccount(local, "ada@example.org", "Engine4ever");
            // The terms are published after the account exists, so the next sign-in meets terms
            // the account has not accepted.
            local.cloud.publishTermsOfService();
            // Ending the session forces a real sign-in through the login screen instead of reusing
            // the in-memory session.
            Accounts.endProcess();
            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);

            // Declined (back): the terms screen closes and the account stays signed out.
            Activity tos = Host.signIn(login, "ada@example.org", "Engine4ever");
            assertTrue("shown: " + tos, tos instanceof ToSAgreementUpdateActivity);
            // Pressing back on the terms screen is the decline.
            tos.onBackPressed();
            assertTrue(tos.isFinishing());
            // The pending-update flag is waited on before credentials are checked, since clearing
            // it does not happen at once.
            assertTrue(Host.waitFor(() -> !SkydroidValvavan.isToSUpdatePending(), 10000));
            Host.idle();
            assertTrue(!SkydroidValvavan.hasStoredCredentials());

            // Accepted: the sign-in completes and the main screen opens.
            LoginActivity again = (LoginActivity) Accounts.startApp();
            // A second app start gives a new login screen for the accepted path.
            Accounts.useCloud(again, local);
            tos = Host.signIn(again, "ada@example.org", "Engine4ever");
            assertTrue("shown: " + tos, tos instanceof ToSAgreementUpdateActivity);
            // On the terms screen, the view with the id emailSignInButton is the accept button.
            Host.find(tos, "emailSignInButton").performClick();
            assertTrue(Host.waitFor(SkydroidValvavan::hasStoredCredentials, 15000));
            // toMain covers a main screen that opens only after follow has returned.
            Activity main = Accounts.toMain(again, Host.follow(tos));
            assertEquals(MainActivity.class, main.getClass());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void twoFactorSheetCancelNewCodeAndContinue() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            Accounts.createAccount(local, "ada@example.org", "Engine4ever");
            // With two-factor on, each password sign-in mails a six-digit code, which lastCode
            // reads.
            local.cloud.enableTwoFactor("ada@example.org");
            Accounts.endProcess();
            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);

            // Canceled (back on the sheet): the sign-in ends, still signed out.
            submitEmailSignIn(login, "ada@example.org", "Engine4ever");
            // The sheet is a fragment on the login screen, so the wait checks the shown fragment's
            // class name rather than a new activity.
            assertTrue(Host.waitFor(() -> sheetShown(login), 10000));
            // Pressing back on the login screen dismisses the sheet and ends this attempt.
            login.onBackPressed();
            Host.idle();
            assertFalse(sheetShown(login));
            assertFalse(SkydroidValvavan.hasStoredCredentials());

            // A new code replaces the first one, which is then rejected; the new one signs in.
            submitEmailSignIn(login, "ada@example.org", "Engine4ever");
            assertTrue(Host.waitFor(() -> sheetShown(login), 10000));
            // The current code is saved before a new one is requested, so the two can be told
            // apart.
            String first = lastCode(local.cloud, "ada@example.org");
            Host.find(login, "retryButton").performClick();
            // The retry counts as done only once a newer mail carries a code different from the
            // first.
            assertTrue(Host.waitFor(() -> !first.equals(lastCode(local.cloud, "ada@example.org")), 10000));
            enterCode(login, first);
            // The rejected old code shows up as an error on the input layout, not as a screen
            // change.
            assertTrue(Host.waitFor(() -> ((AuthTextInputLayout) Host.find(login, "twoFactorInput")).getError() != null, 10000));
            // The code is read again here, so the newest mail is used.
            enterCode(login, lastCode(local.cloud, "ada@example.org"));
            assertTrue(Host.waitFor(SkydroidValvavan::hasStoredCredentials, 15000));
            assertEquals(MainActivity.class, Accounts.toMain(login, Host.follow(login)).getClass());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    private static boolean sheetShown(Activity login) {
        // Host reports the shown fragment by class name, so the check compares names, not
        // instances.
        return TwoFactorSheet.class.getName().equals(Host.shownFragment(login));
    }

    private static void enterCode(Activity login, String code) {
        ((EditText) Host.find(login, "twoFactorInput_editText")).setText(code);
        Host.find(login, "submitButton").performClick();
    }

    /** From the carousel to the e-mail form, typed and submitted, without waiting for the outcome. */
    private static void submitEmailSignIn(Activity login, String email, String password) {
        // Up to three clicks reach the e-mail form. Each round clicks the carousel's sign-in link
        // if it is visible, otherwise emailSignInButton, and the loop ends once the e-mail field
        // exists.
        for (int i = 0; i < 3 && Host.find(login, "layoutEditEmailAddress_editText") == null; i++) {
            android.view.View signIn = Host.find(login, "signin_textView");
            (signIn != null && signIn.isShown() ? signIn : Host.find(login, "emailSignInButton")).performClick();
            Host.idle();
        }
        ((EditText) Host.find(login, "layoutEditEmailAddress_editText")).setText(email);
        ((EditText) Host.find(login, "layoutEditPassword_editText")).setText(password);
        // Nothing waits for the outcome here, so callers wait for the sheet or the credentials
        // themselves.
        Host.find(login, "emailSignInButton").performClick();
    }

    /**
     * Every mail to the address is scanned in order and the last match is kept, so the newest code
     * wins. The result is null when no mail holds a code.
     */
    private static String lastCode(Cloud cloud, String email) {
        String code = null;
        List<Cloud.Mail> mails = cloud.mailTo(email);
        for (Cloud.Mail mail : mails) {
            Matcher m = Pattern.compile("sign-in code is (\\d{6})").matcher(mail.body);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }
}
