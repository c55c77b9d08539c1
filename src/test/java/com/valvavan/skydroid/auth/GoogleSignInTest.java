/*
 * Covers Google sign-up followed by Google sign-in, and Facebook sign-in, against a LocalCloud.
 * The tests click through the login screen and then answer for the outside party.
 * answerGoogleSignIn runs SignInStandInActivity with the intent the app started for a result and
 * passes its result back. answerFacebookLogin builds an access token and the SDK's own result
 * object by reflection. facebookGraph installs a JVM-wide https handler that answers Facebook's
 * graph host from a system property and sends other hosts to the JDK handler kept in JDK_HTTPS.
 * Each test ends with login finishing, MainActivity following and credentials stored.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.engine.LocalCloud;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;

/**
 * Google sign-up and sign-in, and Facebook sign-in: the buttons reach the sign-in stand-in or Facebook's
 * SDK and the session's identity sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GoogleSignInTest {

    @Test
    public void googleSignUpThenGoogleSignIn() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            // Adding a Google-type account to the shadow AccountManager gives Google sign-in a
            // device account.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("ada@mail.example", "com.google"));
            Accounts.freshInstall();
            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);

            SignUpTest.click(login, "emailSignInButton");          // carousel: sign up
            SignUpTest.click(login, "googleSignInButton");         // provider: Google
            SignUpTest.click(login, "emailSignInButton");          // legal: agree
            SignUpTest.click(login, "buttonContinueWithoutCode");  // no promo code
            // The last wizard step starts Google sign-in for a result, and answering it completes
            // the sign-up.
            answerGoogleSignIn(login);
            Host.waitFor(login::isFinishing, 15000);
            // The message carries the shown fragment, so a failure names the step where the flow
            // stopped.
            assertTrue("shown: " + Host.shownFragment(login), login.isFinishing());
            assertTrue(Host.follow(login) instanceof MainActivity);

            // Next time, signed out: "sign in with Google" signs in with the same Google identity.
            Accounts.endProcess();
            SkydroidSettings.getInstance().clearAccountToken();
            LoginActivity again = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(again, local);
            // Going through signin_textView picks the sign-in path, where googleSignInButton signs
            // in instead of signing up.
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

    @Test
    public void facebookSignInReachesIdentitySignIn() throws Exception {
        LocalCloud local = LocalCloud.start();
        // The graph answer is set before the try and carries user id 1001, the same id
        // answerFacebookLogin puts in the token.
        facebookGraph("ada@facebook.example");
        try {
            // An account made by a Facebook sign-up: its identity is the Facebook access token.
            Accounts.freshInstall();
            Host.device();
            SignUpUserInfo info = new SignUpUserInfo("test");
            info.setIdentityProvider(ValvavanSession.IdentityProvider.FACEBOOK);
            info.setEmail("ada@facebook.example");
            // The Facebook access token goes in the password field, and the later sign-in must
            // present the same token string.
            info.setPassword("EAAfacebook-token-1");
            SkydroidValvavan.signUp(new UpGateway(local.endpoint(), local.serviceVersion(), "Custom"), info, null);
            Accounts.endProcess();

            LoginActivity login = (LoginActivity) Accounts.startApp();
            Accounts.useCloud(login, local);
            SignUpTest.click(login, "signin_textView");
            SignUpTest.click(login, "facebookButton");
            // This is the same token string the sign-up stored, so the identity sign-in matches
            // the account.
            answerFacebookLogin(login, "EAAfacebook-token-1");
            assertTrue(Host.waitFor(login::isFinishing, 15000));
            assertTrue(Host.follow(login) instanceof MainActivity);
            assertTrue(SkydroidValvavan.hasStoredCredentials());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    /** Facebook's part: its login screen grants the app's request a token, handed back as its result. */
    private static void answerFacebookLogin(Activity login, String token) throws Exception {
        // This takes the activity the app started for a result, which must be FacebookActivity.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The same start is also taken off the application's queue, so follow() does not open
        // FacebookActivity later.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), asked.intent.getComponent().getClassName());
        // This reads the login request that the SDK packed into the intent's bundle under the
        // LoginFragment key.
        Parcelable request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token uses the SDK's application id, user id 1001 to match the graph answer, and the
        // email permission.
        AccessToken granted = new AccessToken(token, FacebookSdk.getApplicationId(), "1001",
                Arrays.asList("email"), null, AccessTokenSource.WEB_VIEW, null, null);
        // createTokenResult is not public, so it is looked up by reflection using the request's
        // runtime class.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // The result goes under the key the LoginFragment reads and is delivered with RESULT_OK.
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, granted));
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        Host.idle();
    }

    /** Facebook's graph server, offline: what https://graph.facebook.com answers, the user's id and e-mail. */
    private static void facebookGraph(String email) {
        // The answer lives in a property read on every connection, so a handler installed by an
        // earlier test still returns this test's e-mail.
        System.setProperty(GRAPH, "{\"id\":\"1001\",\"email\":\"" + email + "\"}");
        try {
            // The factory returns null for any protocol other than https, which leaves those
            // protocols with the JDK's own handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // For other hosts, a URL built with JDK_HTTPS as its context uses that URL's
                    // handler, the JDK one made before the factory was set.
                    if (!url.getHost().equals("graph.facebook.com")) {
                        return new URL(JDK_HTTPS, url.toExternalForm()).openConnection();
                    }
                    // The connection does nothing on connect, always reports 200, and serves the
                    // property's JSON as its body.
                    return new HttpURLConnection(url) {
                        @Override public void connect() { }
                        @Override public void disconnect() { }
                        @Override public boolean usingProxy() { return false; }
                        @Override public int getResponseCode() { return HTTP_OK; }
                        @Override public InputStream getInputStream() {
                            return new ByteArrayInputStream(System.getProperty(GRAPH).getBytes(StandardCharsets.UTF_8));
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier test of this JVM; it reads the answer from the property.
        }
    }

    /**
     * This is the system property that facebookGraph writes and the fake connection reads.
     */
    private static final String GRAPH = "test.facebook.graph";
    /** Made before the factory is set, so it keeps the JDK's https handler for other hosts. */
    private static final URL JDK_HTTPS = jdkHttps();

    /**
     * new URL declares MalformedURLException, an IOException, so it is wrapped here to allow the
     * static field initializer.
     */
    private static URL jdkHttps() {
        try {
            return new URL("https://localhost/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's part: runs the screen the app asked for a result and hands its answer back. */
    private static void answerGoogleSignIn(Activity login) {
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The start is taken off the application's queue as well, since it is handled here.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();  // started here, not by follow()
        assertTrue(asked.intent.getComponent().getClassName().equals(SignInStandInActivity.class.getName()));
        // Creating the activity with the app's intent makes it set its result, which is read back
        // without showing it.
        Activity google = Robolectric.buildActivity(SignInStandInActivity.class, asked.intent).create().get();
        Intent answer = shadowOf(google).getResultIntent();
        // The result code and intent go back to the login screen as if the system had returned
        // them.
        shadowOf(login).receiveResult(asked.intent, shadowOf(google).getResultCode(), answer);
        // Idling runs what the login screen does with the result before the caller checks for
        // finishing.
        Host.idle();
    }
}
