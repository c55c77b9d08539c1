package com.valvavan.skydroid.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AppForegroundedAnalyticsEvent;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.SignOutHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Measure;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import valvavan.AccountToken;
import valvavan.SignInToken;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.core.SessionError;
import valvavan.core.UpException;

/**
 * Final activity that hosts all authentication fragments; fragments call its package-private
 * methods to start sign-in, sign-up, Facebook or Google flows and to save or delete credentials.
 */
public final class LoginActivity extends AbstractSkydroidBaseActivity {

    private static final String LOG_TAG = "LoginActivity";

    /**
     * Separate tag for Smart Lock, Google and Facebook logging, so those lines can be filtered
     * apart from LOG_TAG.
     */
    private static final String SOCIAL_LOG_TAG = "ValvavanSocialLogin";

    /**
     * start stores the caller's simple class name under this key.
     */
    private static final String EXTRA_CALLER_ACTIVITY = "CALLER_ACTIVITY";

    /**
     * Request codes are distinct so onActivityResult can tell a credential save, a credential pick
     * and the two Google flows apart.
     */
    private static final int RC_SAVE_CREDENTIAL = 1;

    private static final int RC_CREDENTIAL_READ = 3;

    /**
     * Both Google codes open the same sign-in intent; only the code decides whether the returned
     * account feeds sign-up or sign-in.
     */
    private static final int RC_GOOGLE_SIGN_IN = 5;
    private static final int RC_GOOGLE_SIGN_UP = 7;

    /**
     * Permissions asked of Facebook; hasEmailPermission fails when any of them was declined,
     * because both the sign-in and sign-up paths need the email.
     */
    private static final Set<String> FACEBOOK_PERMISSIONS = Sets.newHashSet("email");

    /**
     * Built only on Lollipop or later; on older devices it stays null and the credential helpers
     * check the same flag before using it.
     */
    private GoogleApiClient googleApiClient;
    private GoogleSignInOptions googleSignInOptions;
    private CallbackManager callbackManager;
    /**
     * Created lazily by getSignUpUserInfo and filled in step by step by the sign-up fragments and
     * the social callbacks before signUp reads it.
     */
    private SignUpUserInfo signUpUserInfo;
    /**
     * Sheet that currently shows two-factor challenges; set when a sheet is created and again when
     * one is shown, and read by later challenge and failure callbacks.
     */
    private TwoFactorSheet twoFactorSheet;
    /**
     * Written by createSession on the background thread and read through getAccount; it holds
     * whatever the most recent attempt built.
     */
    private Account account;

    /**
     * Starts at production; setGateway ignores null, so this field never becomes null.
     */
    private UpGateway gateway = UpGateway.PRODUCTION;

    /**
     * True from the moment a resolution UI has started until onActivityResult handles its save or
     * read result; resolveStatus refuses to start another while it is set.
     */
    private boolean isResolvingCredential = false;
    /**
     * Blocks a second Smart Lock request while one is in flight.
     */
    private boolean isCredentialRequestPending = false;
    /**
     * Set once a Smart Lock request has answered, whatever the outcome, so onWelcomeBackShown asks
     * at most once per activity instance.
     */
    private boolean isCredentialRequestDone = false;

    /**
     * Changing the gateway also rebuilds the server URLs right away, so later requests go to the
     * new gateway.
     */
    void setGateway(final UpGateway gateway) {
        if (gateway != null) {
            this.gateway = gateway;
            ServerConfig.getInstance().buildUrls(gateway);
        }
    }

    UpGateway getGateway() {
        return gateway;
    }

    /**
     * Opens the login screen and finishes the caller, so pressing back from login does not return
     * to it.
     */
    public static void start(final Activity startFromActivity) {
        Intent loginActivityIntent = new Intent(startFromActivity, LoginActivity.class);
        loginActivityIntent.putExtra(EXTRA_CALLER_ACTIVITY, startFromActivity.getClass().getSimpleName());
        startFromActivity.startActivity(loginActivityIntent);
        startFromActivity.finish();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // attach the new intent to this activity
        setIntent(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A saved session skips onboarding and starts an asynchronous token sign-in immediately;
        // otherwise stored state is reset and the splash is shown without a back stack entry.
        if (SkydroidValvavan.hasSavedSession()) {
            signInWithSavedToken();
        } else {
            showOnboarding();
        }


        // The Google client and the Facebook callback manager are built after the first fragment
        // is chosen; both exist before any activity result can arrive.
        initGoogleClient();
        callbackManager = CallbackManager.Factory.create();
    }

    private void showOnboarding() {
        resetSessionSettings();
        showFragment(OnboardingSplashFragment.newInstance(), false);
    }

    /**
     * Clears app state only when something is stored, then always stores a gateway choice of
     * SELECTED_CUSTOM with a null value.
     */
    private void resetSessionSettings() {
        if (!SkydroidSettings.getInstance().hasNoStoredData()) {
            SignOutHelper.resetAppState(this, false);
        }
        SkydroidSettings.getInstance().saveGateway(SkydroidSettings.StoredGatewayType.SELECTED_CUSTOM, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so once stored credentials exist the screen moves on to the
        // main activity and closes.
        if (SkydroidValvavan.hasStoredCredentials()) {
            openMainAndFinish();
        }
    }

    /**
     * Package-private entry points for fragments; they forward to the private helpers that hold
     * the version and account-type checks.
     */
    void saveCredential(@Nullable final Credential credential) {
        trySaveCredential(credential);
    }

    void deleteCredential(final Credential credential) {
        deleteStoredCredential(credential);
    }

    /**
     * Finishes the login activity in both branches; when a terms-of-service update is pending, the
     * main activity is not started here.
     */
    private void openMainAndFinish() {
        if (!SkydroidValvavan.isToSUpdatePending()) {
            returnToMainActivity();
        } else {
            UpLog.debug(LOG_TAG, "we have pending ToSChalllenge and it supposed to show own UI instead of MainActivity");
        }
        finish();
    }

    /**
     * Without a network connection this shows the service-unavailable alert and never starts the
     * Google intent.
     */
    void startGoogleSignIn(final boolean signUp) {
        if (!NetworkStateReceiver.isNetworkConnected(this)) {
            showServiceUnavailable();
            return;
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, signUp ? RC_GOOGLE_SIGN_UP : RC_GOOGLE_SIGN_IN);
    }

    /**
     * Requests an ID token and the email, which onActivityResult later reads from the account;
     * auto-manage ties connecting and disconnecting to this activity's lifecycle.
     */
    private void initGoogleClient() {
        if (LoginUtils.IS_LOLLIPOP_OR_LATER) {
            googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(connectionCallbacks)
                    .enableAutoManage(this, connectionFailedListener)
                    .addApi(Auth.CREDENTIALS_API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                    .build();
        }
    }

    /**
     * Instance field initializers run at construction, before onCreate, so this listener already
     * exists when initGoogleClient passes it; both callbacks only log.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(final Bundle bundle) {
            UpLog.debug(SOCIAL_LOG_TAG, "onConnected");
        }

        @Override
        public void onConnectionSuspended(final int cause) {
            UpLog.debug(SOCIAL_LOG_TAG, "onConnectionSuspended: " + cause);
        }
    };

    /**
     * Only logs; a failed connection is not reported to the user here.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(final ConnectionResult connectionResult) {
            UpLog.debug(SOCIAL_LOG_TAG, "onConnectionFailed: " + connectionResult);
        }
    };

    /**
     * Only credentials with no account type, that is password credentials, are saved to Smart
     * Lock. If the device is too old, the credential is null or it is federated, the main activity
     * opens at once; otherwise it opens after the save succeeds or after the save resolution
     * returns in onActivityResult.
     */
    private void trySaveCredential(final Credential credential) {
        if (LoginUtils.IS_LOLLIPOP_OR_LATER && credential != null && credential.getAccountType() == null) {
            Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(final Status status) {
                    if (status.isSuccess()) {
                        // Successfully stored, open the Main!
                        openMainAndFinish();
                    } else {
                        UpLog.error(SOCIAL_LOG_TAG, "Attempt to save credential failed " +
                                status.getStatusMessage() + " " + status.getStatusCode());
                        // Save failures go to resolveStatus with RC_SAVE_CREDENTIAL, which still
                        // opens the main activity when no resolution can be shown.
                        resolveStatus(status, RC_SAVE_CREDENTIAL);
                    }
                }
            });
        } else {
            openMainAndFinish();
        }
    }

    /**
     * Does nothing before Lollipop; the result is only logged and the user sees nothing either
     * way.
     */
    private void deleteStoredCredential(final Credential credential) {
        if (LoginUtils.IS_LOLLIPOP_OR_LATER) {
            Auth.CredentialsApi.delete(googleApiClient, credential)
                    .setResultCallback(new ResultCallback<Status>() {

                        @Override
                        public void onResult(final Status status) {
                            if (status.isSuccess()) {
                                UpLog.debug(SOCIAL_LOG_TAG, "Credential successfully deleted.");
                            } else {
                                UpLog.debug(SOCIAL_LOG_TAG, "Credential not deleted successfully.");
                            }
                        }
                    });
        }
    }

    /**
     * Starts the resolution UI that the status carries and sets isResolvingCredential only after
     * it has started. When a resolution cannot be sent or does not exist, only a save continues to
     * the main activity; a failed credential read leaves the user on the current screen.
     */
    private void resolveStatus(final Status status, final int requestCode) {
        if (isResolvingCredential) {
            UpLog.warn(SOCIAL_LOG_TAG, "resolveResult: already resolving.");
            return;
        }

        UpLog.debug(SOCIAL_LOG_TAG, "Resolving: " + status);
        if (status.hasResolution()) {
            UpLog.debug(SOCIAL_LOG_TAG, "STATUS: RESOLVING");
            try {
                status.startResolutionForResult(LoginActivity.this, requestCode);
                isResolvingCredential = true;
            } catch (IntentSender.SendIntentException e) {
                UpLog.error(SOCIAL_LOG_TAG, "STATUS: Failed to send resolution.", e);
                if (requestCode == RC_SAVE_CREDENTIAL) {
                    openMainAndFinish();
                }
            }
        } else {
            UpLog.warn(SOCIAL_LOG_TAG, "failed to store credentials to smart lock... logging in anyway");
            if (requestCode == RC_SAVE_CREDENTIAL) {
                openMainAndFinish();
            }
        }
    }

    /**
     * Asks Smart Lock only while WelcomeBackFragment is the current login fragment and no earlier
     * request has answered.
     */
    void onWelcomeBackShown() {
        if (!isCredentialRequestDone && currentLoginFragment() instanceof WelcomeBackFragment) {
            requestCredentials();
        }
    }

    private void requestCredentials() {
        // Before Lollipop there is no client, and a pending request must not be doubled.
        if (!LoginUtils.IS_LOLLIPOP_OR_LATER || isCredentialRequestPending) {
            return;
        }

        isCredentialRequestPending = true;
        // Asks for password credentials plus saved Google and Facebook accounts; the account type
        // of the credential that comes back chooses the route in handleCredentialRequest.
        CredentialRequest mCredentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true)
                .setAccountTypes("https://www.facebook.com", "https://accounts.google.com").build();

        Auth.CredentialsApi.request(googleApiClient, mCredentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {

            @Override
            public void onResult(final CredentialRequestResult credentialRequestResult) {
                // done resolving smart lock result...
                isCredentialRequestPending = false;
                // Marked done even on failure, so an empty or failed lookup is not repeated when
                // the welcome-back screen shows again.
                isCredentialRequestDone = true;

                Status status = credentialRequestResult.getStatus();
                // A single saved credential prefills the email form; several saved accounts need
                // the picker, whose result arrives as RC_CREDENTIAL_READ; no credentials simply
                // leaves the user to sign in by hand.
                if (status.isSuccess()) {
                    UpLog.debug(SOCIAL_LOG_TAG, "automatically signing in using smart lock");
                    final Credential mCredential = credentialRequestResult.getCredential();
                    fillEmailLogin(mCredential);
                } else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    UpLog.debug(SOCIAL_LOG_TAG, "multiple saved accounts to choose from");
                    resolveStatus(status, RC_CREDENTIAL_READ);
                } else if (status.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                    UpLog.debug(SOCIAL_LOG_TAG, "no smart lock credentials found, sign in required");
                } else {
                    UpLog.warn(SOCIAL_LOG_TAG, "Unrecognized status code: " + status.getStatusCode());
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UpLog.debug(SOCIAL_LOG_TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
        // Every result is first passed to the Facebook callback manager, so Facebook login results
        // are delivered no matter which request codes this activity uses.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SAVE_CREDENTIAL) {
            UpLog.debug(SOCIAL_LOG_TAG, "Result code: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Credential Save Succeeded
                UpLog.debug(SOCIAL_LOG_TAG, "Credential Save: OK");
            } else {
                // Credential Save Failed
                UpLog.error(SOCIAL_LOG_TAG, "Credential Save Failed");
            }

            // The main activity opens whether the user accepted or refused saving, then the
            // resolving flag is cleared so later resolutions can start.
            openMainAndFinish();
            isResolvingCredential = false;
        } else if (requestCode == RC_CREDENTIAL_READ) {
            // A picked credential goes through handleCredentialRequest; a cancelled picker only
            // logs and leaves the screen as it is.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                handleCredentialRequest(credential);
            } else {
                UpLog.debug(SOCIAL_LOG_TAG, "Credential Read: NOT OK");
            }

            isResolvingCredential = false;
        } else if (requestCode == (RC_GOOGLE_SIGN_IN) || requestCode == (RC_GOOGLE_SIGN_UP)) {
            // On success the Google email and ID token are used; for sign-up the ID token is
            // stored as the sign-up password before signUp runs.
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            UpLog.debug(SOCIAL_LOG_TAG, "GoogleSignInResult [" + signInResult + "]");
            if (signInResult != null && signInResult.isSuccess()) {
                GoogleSignInAccount googleAccount = signInResult.getSignInAccount();
                String email = googleAccount.getEmail();
                String idToken = googleAccount.getIdToken();
                UpLog.debug(SOCIAL_LOG_TAG, email);
                UpLog.debug(SOCIAL_LOG_TAG, googleAccount.getGrantedScopes().toString());
                if (requestCode == (RC_GOOGLE_SIGN_UP)) {
                    SignUpUserInfo signUpInfo = getSignUpUserInfo();
                    signUpInfo.setEmail(email);
                    signUpInfo.setPassword(idToken);
                    signUp();
                } else {
                    signInWithGoogle(email, idToken);
                }
            } else {
                // Falls back to an empty message and code 0 when there is no result object, so the
                // warning can still be logged; the user gets a toast and the whole back stack is
                // cleared.
                String signInErrorMessage = signInResult != null ? signInResult.getStatus().getStatusMessage() : "";
                int signInErrorCode = signInResult != null ? signInResult.getStatus().getStatusCode() : 0;
                UpLog.warn(SOCIAL_LOG_TAG, "not able to sign in with google because of [" + signInErrorMessage + "], code [" + signInErrorCode + "]");
                Toast.makeText(LoginActivity.this, R.string.login_google_error, Toast.LENGTH_SHORT).show();
                popBackStack();
            }
        }
    }

    /**
     * A null account type marks a password credential and prefills the email form. Google starts a
     * Google sign-in rather than sign-up, and Facebook starts a Facebook login whose outcome goes
     * to the callback most recently set by registerFacebookCallback.
     */
    private void handleCredentialRequest(final Credential credential) {
        String accountType = credential.getAccountType();
        if (accountType == null) {
            fillEmailLogin(credential);
        } else {
            switch (accountType) {
                case IdentityProviders.GOOGLE:
                    startGoogleSignIn(false);
                    break;
                case IdentityProviders.FACEBOOK:
                    loginWithFacebook();
                    break;
                default:
                    Toast.makeText(LoginActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses an email login fragment that already exists in the manager, even one not in front,
     * instead of stacking a second one.
     */
    private void fillEmailLogin(@Nullable final Credential credential) {
        EmailLoginFragment existingFragment = findEmailLoginFragment();
        if (existingFragment != null) {
            existingFragment.setCredential(credential);
        } else {
            showFragment(EmailLoginFragment.newInstance(credential), true);
        }
    }

    @Nullable
    private EmailLoginFragment findEmailLoginFragment() {
        // Scans every fragment the manager holds and returns the first EmailLoginFragment; a null
        // or empty list gives null.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }

        for (Fragment fragment : fragments) {
            if (fragment instanceof EmailLoginFragment) {
                return (EmailLoginFragment) fragment;
            }
        }
        return null;
    }

    @Nullable
    private AbstractLoginFragment currentLoginFragment() {
        Fragment fragment = getCurrentFragment();
        return (fragment instanceof AbstractLoginFragment) ? (AbstractLoginFragment) fragment : null;
    }

    @Nullable
    private AuthNavigationFragment currentNavFragment() {
        Fragment fragment = getCurrentFragment();
        return (fragment instanceof AuthNavigationFragment) ? (AuthNavigationFragment) fragment : null;
    }

    /**
     * Only starts the Facebook login UI; what happens next depends on the callback most recently
     * set by registerFacebookCallback.
     */
    void loginWithFacebook() {
        if (!NetworkStateReceiver.isNetworkConnected(this)) {
            showServiceUnavailable();
            return;
        }

        LoginManager.getInstance().logInWithReadPermissions(this, FACEBOOK_PERMISSIONS);
    }

    /**
     * Unregisters first so exactly one callback is active, and the signUp flag fixed here decides
     * whether the Facebook email and token feed sign-up or sign-in.
     */
    void registerFacebookCallback(final boolean signUp) {
        LoginManager.getInstance().unregisterCallback(callbackManager);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A declined email permission goes straight to the alert; otherwise a Graph "me"
                // request fetches the email, since the login result alone does not carry it.
                if (hasEmailPermission(loginResult)) {
                    final AccessToken accessToken = loginResult.getAccessToken();
                    GraphRequest request = GraphRequest.newMeRequest(accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {

                                @Override
                                public void onCompleted(final JSONObject object,
                                        final GraphResponse response) {

                                    UpLog.verbose(SOCIAL_LOG_TAG, response.toString());

                                    String email = null;
                                    try {
                                        // A missing email field throws here and leaves email null,
                                        // which then shows the same permission alert as a declined
                                        // permission.
                                        email = object.getString("email");
                                    } catch (final JSONException e) {
                                        UpLog.warn(SOCIAL_LOG_TAG, "Error with FB Me Request", e);
                                    }

                                    if (TextUtils.isEmpty(email)) {
                                        showEmailPermissionAlert();
                                    } else {
                                        if (signUp) {
                                            final SignUpUserInfo signUpUserInfo = getSignUpUserInfo();
                                            signUpUserInfo.setEmail(email);
                                            // For sign-up the Facebook access token string is
                                            // stored as the sign-up password, as the Google path
                                            // does with the ID token.
                                            signUpUserInfo.setPassword(accessToken.getToken());
                                            signUp();
                                        } else {
                                            signInWithFacebook(email, accessToken.getToken());
                                        }
                                    }
                                }
                            });

                    // Asks the Graph request for the email field only.
                    final Bundle parameters = new Bundle();
                    parameters.putString("fields", "email");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    showEmailPermissionAlert();
                }
            }

            // A cancelled Facebook login leaves the screen and its UI state unchanged.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(final FacebookException e) {
                // An authorization error while a token is still cached logs out, so the next
                // attempt starts from a fresh login, and asks the user to try again; any other
                // error is reported to the current login fragment.
                if (e instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    Toast.makeText(LoginActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                } else {
                    currentLoginFragment().onLoginFailure(new UpException(e));
                }
            }

            // Offers email login instead; on confirm it logs out of Facebook, so the declined
            // grant is not reused, and opens an empty email form.
            private void showEmailPermissionAlert() {
                AlertHelper.showConfirmation(LoginActivity.this, null,
                        getString(R.string.login_alert_needs_email_permission),
                        getString(R.string.login_with_email), new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                LoginManager.getInstance().logOut();
                                fillEmailLogin(null);
                            }
                        });
            }
        });
    }

    /**
     * Returns false as soon as any requested permission is declined; for example a token whose
     * declined set holds "email" gives false.
     */
    private static boolean hasEmailPermission(final LoginResult result) {
        Set<String> declinedPermission = result.getAccessToken().getDeclinedPermissions();
        for (String permission : FACEBOOK_PERMISSIONS) {
            if (declinedPermission.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Social providers send their token in the token slot and leave the password null.
     */
    private void signInWithGoogle(final String email, final String idToken) {
        signIn(ValvavanSession.IdentityProvider.GOOGLE, gateway, email, null, idToken, null, null);
    }

    private void signInWithFacebook(final String email, final String accessToken) {
        signIn(ValvavanSession.IdentityProvider.FACEBOOK, gateway, email, null, accessToken, null, null);
    }

    /**
     * When an account token is given, createSession uses it instead of the name and password.
     */
    void signInWithValvavan(@Nullable final String xname, @Nullable final String password, @Nullable final AccountToken accountToken) {
        signIn(ValvavanSession.IdentityProvider.VALVAVAN, gateway, xname, password, null, accountToken, null);
    }

    /**
     * Reads the stored token from settings at call time, so signInTokenListener must store it
     * before posting this call; the provider is null because createSession checks the token first.
     */
    void signInWithSavedToken() {
        if (SkydroidValvavan.hasSavedSession()) {
            final UpGateway gateway = this.gateway;
            final SignInToken signInToken = SkydroidSettings.getInstance().getSignInToken();
            signIn(null, gateway, null, null, null, null, signInToken);
        } else {
            UpLog.warn(LOG_TAG, "not able to sign in with SignIn token");
        }
    }

    /**
     * Reflects the most recent createSession call; it is null after an account-token sign-in.
     */
    Account getAccount() {
        return account;
    }

    /**
     * Runs on the background thread and sets this.account as a side effect, which getAccount later
     * reads. When signInToken is null, provider must be non-null, since the switch would throw on
     * null. VALVAVAN with an AccountToken leaves account null.
     */
    private SkydroidValvavan createSession(final ValvavanSession.IdentityProvider provider, final UpGateway gateway, final String email, final String password, final String token,
            final AccountToken accountToken, final SignInToken signInToken) throws SessionError {
        SkydroidValvavan valvavan;
        // A saved token takes priority over every other argument and signs in without the
        // two-factor listener.
        if (signInToken != null) {
            this.account = new Account(signInToken);
            valvavan = SkydroidValvavan.signIn(gateway, this.account);
        } else {
            switch (provider) {
                case GOOGLE:
                case FACEBOOK:
                    this.account = new Account(provider, email, token);
                    // The two-factor listener lets the session pause and ask for a code through
                    // the sheet while this background call waits.
                    valvavan = SkydroidValvavan.signIn(gateway, this.account, twoFactorListener);
                    break;

                case VALVAVAN:
                    if (accountToken == null) {
                        this.account = new Account(email, password);
                        valvavan = SkydroidValvavan.signIn(gateway, this.account, twoFactorListener);
                    } else {
                        this.account = null;
                        valvavan = SkydroidValvavan.signIn(gateway, this.account, accountToken);
                    }
                    break;

                default:
                    throw new UnsupportedOperationException("not yet implemented");
            }
        }

        return valvavan;
    }

    /**
     * Every argument is captured by the task, so the two-factor retry below can send the same
     * request again unchanged.
     */
    void signIn(final ValvavanSession.IdentityProvider provider, @Nullable final UpGateway gateway, @Nullable final String xname, @Nullable final String password,
            @Nullable final String token, @Nullable final AccountToken accountToken, @Nullable final SignInToken signInToken) {
        AuthNavigationFragment currentFragment = currentNavFragment();
        if (currentFragment != null) {
            currentFragment.setUIState(AbstractLoginFragment.UIState.PROGRESS);
        }

        // Captured so the failure handler knows that a rejected error came from the saved token.
        final boolean isSignInTokenUsed = signInToken != null;

        new AsyncTask<Void, Void, SkydroidValvavan>() {

            // Carries the error from the background thread to onPostExecute; it stays null on
            // success.
            private UpException exception = null;

            @Override
            protected SkydroidValvavan doInBackground(final Void... params) {
                // Times the session build with a lap once it is obtained; the foreground analytics
                // event is tracked only after a successful build.
                final Measure measure = new Measure("Sign In", true);
                try {
                    final SkydroidValvavan valvavan = createSession(provider, gateway, xname, password, token, accountToken, signInToken);
                    measure.lap("obtainedValvavan");
                    measure.stop();
                    AppForegroundedAnalyticsEvent.trackForeground();
                    return valvavan;
                } catch (final UpException e) {
                    this.exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final SkydroidValvavan valvavan) {
                onSignInComplete(valvavan);
            }

            protected void onSignInComplete(final SkydroidValvavan valvavan) {
                // Results that arrive after the activity started finishing are dropped without
                // touching fragments.
                if (isFinishing()) {
                    UpLog.logWarn(this, "Activity destroyed, aborting sign in.");
                    return;
                }

                AuthNavigationFragment currentFragment = LoginActivity.this.currentNavFragment();
                if (valvavan == null) {
                    if (exception != null) {
                        UpLog.logInfo(this, "Exception:", exception);
                    }

                    String errorMessage = errorMessage(this.exception);
                    boolean canRetrySignIn = false;
                    // Missing accounts and unconfirmed accounts switch screens unless that screen
                    // is already in front, in which case the error message is shown instead.
                    // Offline shows the service alert and still goes on to the message; any other
                    // error from a saved-token attempt clears the back stack and returns to
                    // onboarding.
                    if ((this.exception instanceof SessionError)) {
                        SessionError.ErrorCode errorCode = ((SessionError) this.exception).getErrorCode();
                        if (errorCode == SessionError.ErrorCode.ACCOUNT_DOES_NOT_EXIST) {
                            if (!(currentFragment instanceof NoAccountFragment)) {
                                showFragment(NoAccountFragment.newInstance(false), true);
                                return;
                            }
                        } else if (errorCode == SessionError.ErrorCode.ACCOUNT_NOT_CONFIRMED) {
                            if (!(currentFragment instanceof AwaitingEmailFragment)) {
                                showAwaitingEmail();
                                return;
                            }
                        } else if (errorCode == SessionError.ErrorCode.OFFLINE_MODE) {
                            showServiceUnavailable();
                        } else if (isSignInTokenUsed) {
                            // the saved sign in token was rejected, so start over with onboarding
                            popBackStack();
                            showOnboarding();
                            return;
                        }

                        // Only a used two-factor disable code allows a retry, because the same
                        // request can then succeed without the code.
                        canRetrySignIn = errorCode == SessionError.ErrorCode.TWO_FACTOR_DISABLE_CODE_USED;
                    }

                    // An empty or null message, for example after the user cancels two-factor,
                    // shows nothing here.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        if (currentFragment != null) {
                            currentFragment.showErrorMessage(errorMessage);
                            currentFragment.setUIState(AbstractLoginFragment.UIState.IDLE);

                            if (canRetrySignIn) {
                                signIn(provider, gateway, xname, password, token, accountToken, signInToken);
                            } else {
                                currentFragment.onLoginFailure(this.exception);
                            }
                        } else {
                            UpLog.warn(LOG_TAG, "not able to handle sign in error properly, because there is no foregrounded Fragment [" + errorMessage + "]");
                            // With no navigation fragment in front, the error appears as an alert
                            // whose OK closes the activity.
                            showAlert(errorMessage);
                        }
                    }
                } else {
                    // The fragment decides what follows a successful sign-in; with none in front,
                    // saving a null credential goes straight to the main activity.
                    if (currentFragment != null) {
                        currentFragment.onLoginSuccess(valvavan, provider, xname);
                    } else {
                        saveCredential(null);
                    }
                }

            }
        }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
    }

    /**
     * Sends the shared sign-up info; the success path does nothing here, because
     * signInTokenListener stores the returned token and starts the sign-in itself.
     */
    void signUp() {
        final SignUpUserInfo signUpUserInfo = getSignUpUserInfo();
        UpLog.info(LOG_TAG, "we got SignUpUserInfo [" + signUpUserInfo + "]");

        final UpGateway gateway = getGateway();
        AuthNavigationFragment currentFragment = currentNavFragment();
        if (currentFragment != null) {
            currentFragment.setUIState(AbstractLoginFragment.UIState.PROGRESS);
        }

        new AsyncTask<Void, Void, Boolean>() {

            private UpException exception = null;

            @Override
            protected Boolean doInBackground(final Void... params) {
                final Measure measure = new Measure("Sign Up", true);
                try {
                    SkydroidValvavan.signUp(gateway, signUpUserInfo, signInTokenListener);
                    measure.lap("completed sign up");
                    measure.stop();
                    AppForegroundedAnalyticsEvent.trackForeground();
                    return true;
                } catch (final UpException e) {
                    this.exception = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                onSignUpComplete(result);
            }

            protected void onSignUpComplete(final Boolean result) {
                if (isFinishing()) {
                    UpLog.logWarn(this, "Activity destroyed, aborting sign in.");
                    return;
                }
                AuthNavigationFragment currentFragment = LoginActivity.this.currentNavFragment();
                // Result is false only when the background step caught an error.
                if (!result.booleanValue()) {
                    if (exception != null) {
                        UpLog.logInfo(this, "Exception:", exception);
                    }

                    String errorMessage = errorMessage(this.exception);

                    // An existing account switches to the no-account screen in sign-up mode unless
                    // it is already in front, in which case the message is shown.
                    if (this.exception instanceof SessionError &&
                            ((SessionError) this.exception).getErrorCode() == SessionError.ErrorCode.ACCOUNT_ALREADY_EXIST) {
                        if (!(currentFragment instanceof NoAccountFragment)) {
                            showFragment(NoAccountFragment.newInstance(true), true);
                            return;
                        }
                    }

                    if (!TextUtils.isEmpty(errorMessage)) {
                        if (currentFragment != null) {
                            currentFragment.showErrorMessage(errorMessage);
                            currentFragment.setUIState(AbstractLoginFragment.UIState.IDLE);
                        } else {
                            UpLog.warn(LOG_TAG, "not able to handle sign up error properly, because there is no foregrounded Fragment [" + errorMessage + "]");
                            showAlert(errorMessage);
                        }
                    }
                }
            }
        }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
    }

    /**
     * OK closes the activity through the callback.
     */
    private void showAlert(final String message) {
        AlertHelper.showAlertWithCallback(this, getString(R.string.login_failure_alert_title),
                message, getString(android.R.string.ok),
                false, () -> finish());
    }

    /**
     * A null or non-session exception gets the generic message; each session error code maps to
     * one string resource, and user-cancelled two-factor gives null.
     */
    private String errorMessage(final UpException exception) {
        String errorMessage;
        if (exception instanceof SessionError) {
            SessionError.ErrorCode errorCodeType = ((SessionError) exception).getErrorCode();
            switch (errorCodeType) {
                case TWO_FACTOR_CODE_REJECTED:
                case TWO_FACTOR_UNEXPECTED_CODE_FORMAT:
                case TWO_FACTOR_UNEXPECTED_BACKUP_FORMAT:
                case TWO_FACTOR_CODE_EXPIRED:
                case TWO_FACTOR_ACCOUNT_LOCKED:
                case TWO_FACTOR_DISABLE_CODE_USED:
                    // Locked accounts and used backup codes get their own text; the other
                    // two-factor codes get the general authentication-failed text.
                    errorMessage = (errorCodeType == SessionError.ErrorCode.TWO_FACTOR_ACCOUNT_LOCKED) ?
                            getString(R.string.tfa_locked_message) :
                            ((errorCodeType == SessionError.ErrorCode.TWO_FACTOR_DISABLE_CODE_USED) ?
                                    getString(R.string.tfa_backup_code_used_message) :
                                    getString(R.string.authentication_failed));
                    break;
                case TWO_FACTOR_USER_CANCELED:
                    // Null suppresses any message, and signing out of Google and Facebook makes
                    // the next social attempt ask for an account again.
                    errorMessage = null;
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                    LoginManager.getInstance().logOut();
                    break;
                case ACCOUNT_NOT_CONFIRMED:
                    errorMessage = getString(R.string.login_account_not_confirmed_message);
                    break;
                case CREDENTIALS_REJECTED:
                case CREDENTIALS_MALFORMED:
                    errorMessage = getString(R.string.login_authentication_failure);
                    break;
                case TIMEOUT:
                case OFFLINE_MODE:
                    errorMessage = getString(R.string.login_service_unavailable);
                    break;
                case OBSOLETE_CLIENT:
                case OBSOLETE_API:
                case OBSOLETE_SDK:
                    errorMessage = getString(R.string.login_client_obsolete);
                    break;
                case HOME_VIEW_MISSING:
                    errorMessage = getString(R.string.login_account_not_ready);
                    break;
                case ACCOUNT_ALREADY_EXIST:
                    errorMessage = getString(R.string.onboarding_account_already_exist);
                    break;
                case ACCOUNT_DOES_NOT_EXIST:
                    errorMessage = getString(R.string.onboarding_sign_in_no_account);
                    break;
                default:
                    errorMessage = getString(R.string.login_generic_error_message);
                    break;
            }
        } else {
            errorMessage = getString(R.string.login_generic_error_message);
        }
        return errorMessage;
    }

    /**
     * Passes no callback, so the user stays on the current screen after dismissing.
     */
    private void showServiceUnavailable() {
        AlertHelper.showAlertWithCallback(this,
                getString(R.string.login_failure_alert_title),
                getString(R.string.login_service_unavailable),
                getString(android.R.string.ok),
                false, null);
    }

    /**
     * Adds the sheet to the back stack, so back or popBackStack can dismiss it.
     */
    private TwoFactorSheet createTwoFactorSheet(final TwoFactorSheet.CreateSheetListener createListener,
            final TwoFactorSheet.ShowSheetListener showListener, final TwoFactorSheet.HideSheetListener hideListener) {
        TwoFactorSheet sheet = TwoFactorSheet.newInstance(createListener, showListener, hideListener, null);
        showFragment(sheet, true);
        return sheet;
    }

    /**
     * Called from the background sign-in thread, so each callback moves to the UI thread before
     * touching fragments.
     */
    private final ValvavanSession.TwoFactorAuthenticationListener twoFactorListener =
            new ValvavanSession.TwoFactorAuthenticationListener() {

                @Override
                public void onChallenge(final ValvavanSession.TwoFactorAuthChallengeMethod method, final ValvavanSession.TwoFactorAuthChallengeReason reason,
                        final ValvavanSession.TwoFactorAuthChallenge challenge) {
                    UiThreadHelper.getInstance().post(new Runnable() {

                        @Override
                        public void run() {
                            TwoFactorSheet.ShowSheetListener showListener =
                                new TwoFactorSheet.ShowSheetListener() {

                                    @Override
                                    public void onSheetShown(final TwoFactorSheet createdSheet) {
                                        // Keeps the field pointing at the sheet that is actually
                                        // shown.
                                        LoginActivity.this.twoFactorSheet = createdSheet;
                                    }
                                };

                            TwoFactorSheet.HideSheetListener hideListener =
                                new TwoFactorSheet.HideSheetListener() {

                                    @Override
                                    public void onSheetHidden() {
                                        // Hiding the sheet cancels the pending challenge, so the
                                        // waiting sign-in can end, and returns the login fragment
                                        // to idle.
                                        challenge.cancel();
                                        currentLoginFragment().setUIState(AbstractLoginFragment.UIState.IDLE);
                                    }
                                };

                            // A visible sheet takes the new challenge directly; otherwise a new
                            // sheet passes the challenge to its controller once it is created.
                            if (LoginActivity.this.twoFactorSheet != null && LoginActivity.this.twoFactorSheet.isSheetVisible()) {
                                LoginActivity.this.twoFactorSheet.getController().onChallenge(method, reason, challenge);
                            } else {
                                TwoFactorSheet.CreateSheetListener createListenerWithChallenge =
                                    new TwoFactorSheet.CreateSheetListener() {

                                        @Override
                                        public void onSheetCreated(final TwoFactorSheet createdSheet) {
                                            LoginActivity.this.twoFactorSheet = createdSheet;
                                            LoginActivity.this.twoFactorSheet.getController().onChallenge(method, reason, challenge);
                                        }
                                    };

                                TwoFactorSheet sheet = createTwoFactorSheet(createListenerWithChallenge, showListener, hideListener);
                                // Stored right away so later callbacks find a sheet even before
                                // onSheetCreated runs.
                                LoginActivity.this.twoFactorSheet = sheet;
                            }

                            // Set again on every challenge so the field follows whichever sheet is
                            // shown.
                            LoginActivity.this.twoFactorSheet.setShowSheetListener(showListener);
                        }
                    });
                }

                // Forwards the failure to the existing sheet's controller; hiding that sheet
                // cancels the failure action and sets the login fragment to idle.
                @Override
                public void onFailure(final SessionError failure, final ValvavanSession.TwoFactorAuthFailure challengeAction) {
                    UiThreadHelper.getInstance().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            TwoFactorSheet.ShowSheetListener showListener =
                                new TwoFactorSheet.ShowSheetListener() {

                                    @Override
                                    public void onSheetShown(final TwoFactorSheet sheet) {
                                        LoginActivity.this.twoFactorSheet = sheet;
                                    }
                                };

                            TwoFactorSheet.HideSheetListener hideListener =
                                new TwoFactorSheet.HideSheetListener() {

                                    @Override
                                    public void onSheetHidden() {
                                        challengeAction.cancel();
                                        currentLoginFragment().setUIState(AbstractLoginFragment.UIState.IDLE);
                                    }
                                };

                            LoginActivity.this.twoFactorSheet.setShowSheetListener(showListener);
                            LoginActivity.this.twoFactorSheet.getController().onFailure(failure, challengeAction);
                        }
                    });
                }
            };

    /**
     * Stores the token before posting, because signInWithSavedToken reads it back from settings on
     * the main thread.
     */
    private final ValvavanSession.SignInTokenListener signInTokenListener = (session, token) -> {
            UpLog.info(LOG_TAG, "onSignUpSucceeded [" + token + "]");
            SkydroidSettings.getInstance().setSignInToken(token);
            UiThreadHelper.getInstance().post(() -> signInWithSavedToken());
        };

    /**
     * The affiliate string resource is given when the object is first created and reused until
     * restartSignUp drops it.
     */
    SignUpUserInfo getSignUpUserInfo() {
        if (signUpUserInfo == null) {
            signUpUserInfo = new SignUpUserInfo(getResources().getString(R.string.affiliate));
        }
        return signUpUserInfo;
    }

    /**
     * Drops all collected sign-up fields and starts the flow again from the hello screen.
     */
    void restartSignUp() {
        this.signUpUserInfo = null;
        getSignUpUserInfo();
        showFragment(HelloFragment.newInstance(), true);
    }

    /**
     * Clears the back stack first so back cannot return to the sign-in form, then shows the
     * waiting screen without an entry of its own.
     */
    private void showAwaitingEmail() {
        popBackStack();
        showFragment(AwaitingEmailFragment.newInstance(), false);
    }

    /**
     * A null name with the inclusive flag removes every entry on the back stack, not just the top
     * one.
     */
    void popBackStack() {
        // pops the whole back stack
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Leaves a failed two-factor sheet for the login screen it was opened from.
     */
    void restartLogin() {
        // The navigation fragment is told to cancel before the single pop.
        resetAuthNavigation();
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Does nothing when the current fragment is not a navigation fragment.
     */
    void resetAuthNavigation() {
        AuthNavigationFragment currentNavFragment = currentNavFragment();
        if (currentNavFragment != null) {
            currentNavFragment.onCancelLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops auto-manage and disconnects before clearing the field; on pre-Lollipop devices the
        // client was never built, so this is skipped.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroy();
    }
}
