package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.host.AppLauncher.Host;
import com.valvavan.skydroid.settings.SkydroidSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.engine.LocalCloud;

/** Google sign-up and sign-in: the buttons reach the sign-in stand-in and the session's identity sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GoogleSignInTest {

    @Test
    public void googleSignUpThenGoogleSignIn() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("ada@mail.example", "com.google"));
            Accounts.freshInstall();
            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);

            SignUpTest.click(login, "emailSignInButton");          // carousel: sign up
            SignUpTest.click(login, "googleSignInButton");         // provider: Google
            SignUpTest.click(login, "emailSignInButton");          // legal: agree
            SignUpTest.click(login, "buttonContinueWithoutCode");  // no promo code
            answerGoogleSignIn(login);
            Host.waitFor(login::isFinishing, 15000);
            assertTrue("shown: " + Host.shownFragment(login), login.isFinishing());
            assertTrue(Host.follow(login) instanceof MainActivity);

            // Next time, signed out: "sign in with Google" signs in with the same Google identity.
            Accounts.endProcess();
            SkydroidSettings.getInstance().clearAccountToken();
            LoginActivity again = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(again, local);
            SignUpTest.click(again, "signin_textView");
            SignUpTest.click(again, "googleSignInButton");
            answerGoogleSignIn(again);
            assertTrue(Host.waitFor(again::isFinishing, 15000));
            assertTrue(Host.follow(again) instanceof MainActivity);
            assertTrue(SkydroidValvavan.hasStoredCredentials());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    /** The system's part: runs the screen the app asked for a result and hands its answer back. */
    private static void answerGoogleSignIn(Activity login) {
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();  // started here, not by follow()
        assertTrue(asked.intent.getComponent().getClassName().equals(SignInStandInActivity.class.getName()));
        Activity google = Robolectric.buildActivity(SignInStandInActivity.class, asked.intent).create().get();
        Intent answer = shadowOf(google).getResultIntent();
        shadowOf(login).receiveResult(asked.intent, shadowOf(google).getResultCode(), answer);
        Host.idle();
    }
}
