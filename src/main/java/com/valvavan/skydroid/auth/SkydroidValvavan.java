/*
 * Holds the one signed-in session of the app and the task queues that send user changes to the
 * server. Static signIn methods build the single instance under a class lock: they choose between
 * a fresh credential sign-in and resuming from a stored account token, the constructor opens the
 * file layer and resolves the home view, and sign-in then runs upgrades, push registration and a
 * user data fetch. Callers reach the instance through doWithSession, which restores it from stored
 * settings when needed, and closeSession tears it down. The nested OperationsManager turns user
 * actions into tasks on five prioritized queues, AccountTokenManager supplies and refreshes the
 * access token and holds a pending terms-of-service challenge, and two observers turn task state
 * changes into busy and idle signals.
 */
package com.valvavan.skydroid.auth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.valvavan.skydroid.BuildConfig;
import com.valvavan.skydroid.SkydroidAppState;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.SkydroidIdleController;
import com.valvavan.skydroid.analytics.Analytics;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.data.cache.ViewInfoCache;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.TasksBusyChangedEvent;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.notification.NotificationUtils;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.tos.ToSAgreementUpdateActivity;
import com.valvavan.skydroid.upgrade.VersionUpgrader;
import com.valvavan.skydroid.upload.DuplicateDetector;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.AndroidDeviceId;
import com.valvavan.skydroid.util.DeviceInfoHelper;
import com.valvavan.skydroid.util.SignOutHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.unhapi.network.UpRequest;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.Measure;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import valvavan.AccountToken;
import valvavan.ClientId;
import valvavan.DeviceId;
import valvavan.InstanceId;
import valvavan.SignInToken;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.UserData;
import valvavan.UserId;
import valvavan.UserService;
import valvavan.activityfeed.ActivityContext;
import valvavan.activityfeed.ActivityContextFactory;
import valvavan.comment.CommentId;
import valvavan.core.SessionError;
import valvavan.core.UpError;
import valvavan.core.UpException;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQueryResult;
import valvavan.tasks.AbstractTask;
import valvavan.tasks.AddCommentTask;
import valvavan.tasks.AddDocumentToViewTask;
import valvavan.tasks.BatchTaskObserver;
import valvavan.tasks.CopyDocumentTask;
import valvavan.tasks.CreateUploadActivityTask;
import valvavan.tasks.CreateViewTask;
import valvavan.tasks.CutVideoDocumentTask;
import valvavan.tasks.DeleteCommentTask;
import valvavan.tasks.DeleteDocumentTask;
import valvavan.tasks.ImmutableBatchTask;
import valvavan.tasks.InviteUserToViewTask;
import valvavan.tasks.MutableBatchTask;
import valvavan.tasks.RecordDocumentReadTask;
import valvavan.tasks.RegisterForPushNotificationsTask;
import valvavan.tasks.RemoveDocumentFromViewTask;
import valvavan.tasks.RemoveUserFromViewTask;
import valvavan.tasks.RenameViewTask;
import valvavan.tasks.RevertDocumentTask;
import valvavan.tasks.SetPublicVisibilityForViewTask;
import valvavan.tasks.SetUserInstanceNameTask;
import valvavan.tasks.TaskQueue;
import valvavan.tasks.TaskQueueManager;
import valvavan.tasks.TaskResult;
import valvavan.tasks.TaskScheduler;
import valvavan.tasks.UpdateDocumentMetadataTask;
import valvavan.tasks.UpdateUploadGroupTask;
import valvavan.tasks.UploadFileTask;
import valvavan.unhapi.DuplicateRevisionRecord;
import valvavan.upload.UploadGroupAction;
import valvavan.views.ViewId;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;
import valvavan.views.ViewType;

public class SkydroidValvavan {

    private final static String LOG_TAG = "SkydroidValvavan";
    /**
     * Source name passed to each SessionError built in this class.
     */
    private final static String APP_SOURCE_NAME = "Skydroid";
    /**
     * Vendor tag passed to Analytics.setIdentity; it is set only for one build flavor and is null
     * for all others.
     */
    private final static String DEVICE_VENDOR_TAG = BuildConfig.FLAVOR.equals("sandisk") ? "sandisk": null;

    /**
     * Cached result of isInternalAccount. It stays null until a stored username exists, and
     * closeSessionInternal resets it so the next account is checked anew.
     */
    private static Boolean isInternalAccount = null;

    /**
     * Per-session objects, all built in the constructor from the session handed over by signIn;
     * they live until closeSessionInternal drops the instance.
     */
    private final ValvavanSession session;
    private final AccountTokenManager tokenManager;
    private final UpFs upFs;
    private final ViewId homeViewId;
    private final OperationsManager operationsManager;
    private final ViewInfoCache viewInfoCache;
    private final UserInfoCache userInfoCache;
    /**
     * The one live instance, or null when signed out. It is written only under the class lock in
     * signIn and closeSessionInternal; volatile lets isSessionActive and the unlocked check in
     * restoreSessionFromToken see the latest value.
     */
    private static volatile SkydroidValvavan instance;
    /**
     * Token manager whose terms-of-service challenge the static accept and decline methods act on.
     * signIn sets it before creating the session; onSessionStarted, onTokenRefreshFailed and the
     * accept and decline methods clear it.
     */
    private static AccountTokenManager pendingTokenManager;

    /**
     * Latest account data from the user service; null until fetched, and reset to null by
     * disposeUserDataSubscription.
     */
    private UserData userData;
    /**
     * Subscription to the background refresh started by fetchUserDataState; it is disposed before
     * a new refresh starts and on teardown.
     */
    private Disposable userDataSubscription;

    /**
     * Builds the per-session objects and resolves the home view id, throwing SessionError (after
     * stopping the session and clearing the stored token) when the id cannot be obtained. Order
     * matters: session is assigned before OperationsManager is created, because that constructor
     * reads owner.getSession() to build its queues.
     */
    private SkydroidValvavan(final ValvavanSession session, final AccountTokenManager tokenManager, @Nullable final UpGateway gateway) throws SessionError {
        Preconditions.checkNotNull(session);
        this.session = session;
        this.tokenManager = tokenManager;
        // The busy listener forwards the file layer's busy and idle states to the idle controller.
        this.upFs = UpFs.fromSession(session, gateway, tokenManager, new UpFs.UpFsBusyListener() {
            @Override
            public void onBusy() {
                SkydroidIdleController.getInstance().setUpFsBusy();
            }

            @Override
            public void onIdle() {
                SkydroidIdleController.getInstance().setUpFsIdle();
            }
        });
        this.viewInfoCache = ViewInfoCache.create(session);
        // User info is persisted as JSON in the app cache directory, so it outlives a single
        // session.
        this.userInfoCache = UserInfoCache.createOnDisk(upFs,
                new File(SkydroidApplication.getInstance().getCacheDir(), "userinfocache.json"));

        this.operationsManager = new OperationsManager(this);

        /* Obtain home view id */
        ViewId cachedHomeViewId = SkydroidSettings.getInstance().getHomeViewId();
        // Only a sign-in without a cached id asks the server; once found, the id is kept in
        // settings and later sessions read it from there.
        if (cachedHomeViewId == null) {
            try {
                /* No cached view id, ask for it */
                Iterable<ViewQueryResult> viewQueryResults = ViewQuery.create(getSession()).fetchDefault();
                // Takes the first result whose type is HOME; if none matches, the id stays null.
                for (final ViewQueryResult viewQueryResult : viewQueryResults) {
                    if (viewQueryResult.getType() == ViewType.HOME) {
                        cachedHomeViewId = viewQueryResult.getViewId();
                        break;
                    }
                    viewQueryResult.getUserIds().isEmpty();
                }
                // The result is written to settings even when it is null, and the check below then
                // reports HOME_VIEW_MISSING.
                SkydroidSettings.getInstance().setHomeViewId(cachedHomeViewId);
            } catch (final UpException e) {
                // The final field must be assigned on this path because the compiler cannot tell
                // that throwSessionError never returns normally.
                homeViewId = null;
                // A server error keeps its own code, mapped through fromCode. throwSessionError
                // always throws, so the SERVER_HTTP_ERROR call below is reached only for other
                // UpException types.
                if (e instanceof UpError) {
                    throwSessionError(session, SessionError.ErrorCode.fromCode((int) ((UpError) e).getCode()), e.getMessage());
                }
                throwSessionError(session, SessionError.ErrorCode.SERVER_HTTP_ERROR, e.getMessage());
                return;
            }
        }

        if (cachedHomeViewId != null) {
            homeViewId = cachedHomeViewId;
        } else {
            // Assigned for the same reason as in the catch block, ahead of the throw.
            homeViewId = null;
            throwSessionError(session, SessionError.ErrorCode.HOME_VIEW_MISSING, "Cannot get home view id");
        }
    }

    /**
     * Always ends by throwing SessionError. Before that it detaches the session's token listener,
     * stops the session and clears the stored account token from settings, so a failed
     * construction does not leave a running session or a token to resume with.
     */
    private static void throwSessionError(final ValvavanSession session, final SessionError.ErrorCode errorCode, final String message) throws SessionError {
        UpLog.info(LOG_TAG, "throwSessionErrorAndCleanAccountToken, errorCode [" + errorCode + "], message [" + message + "]");

        session.clearAccountTokenListener();
        session.stop();
        SkydroidSettings.getInstance().clearAccountToken();
        throw new SessionError(APP_SOURCE_NAME, errorCode, message);
    }

    /**
     * True when settings report a signed-in account; restoreSessionFromToken requires this before
     * it tries to resume.
     */
    public static boolean hasStoredCredentials() {
        return SkydroidSettings.getInstance().isSignedIn();
    }

    /**
     * True while a sign-in token is stored. signIn saves it before authenticating and
     * authenticateSession clears it only after a successful sign-in, so it remains after a failed
     * attempt.
     */
    public static boolean hasSavedSession() {
        return SkydroidSettings.getInstance().hasSignInToken();
    }

    /**
     * Delegates to the shared BusyTaskObserver, which counts only mutation and update-payload
     * tasks.
     */
    public boolean hasPendingTasks() {
        return operationsManager.hasPendingTasks();
    }

    /**
     * Reads the volatile instance without locking, so the answer can change right after it
     * returns.
     */
    public static boolean isSessionActive() {
        return instance != null;
    }

    /**
     * Decides once, from the stored username compared in lower case, whether the account ends with
     * a fixed domain suffix, and caches the answer. With no stored username it returns false
     * without caching, so a later call checks again.
     */
    public static boolean isInternalAccount() {
        if (isInternalAccount == null) {
            final String userEmail = Account.getStoredUsername();
            if (userEmail != null) {
                if (userEmail.toLowerCase().endsWith("@company.example")) {
                    isInternalAccount = true;
                } else {
                    isInternalAccount = false;
                }
            }
        }
        return isInternalAccount != null ? isInternalAccount : false;
    }

    public UpFs getUpFs() {
        return upFs;
    }

    public ViewId getHomeViewId() {
        return homeViewId;
    }

    public UserData getUserData() {
        return userData;
    }

    /**
     * Besides keeping the data, saves a non-empty email as the account username in settings.
     */
    private void setUserData(final UserData userData) {
        this.userData = userData;
        if (userData != null && !TextUtils.isEmpty(userData.getEmail())) {
            SkydroidSettings.getInstance().setAccountUsername(userData.getEmail());
        }
    }

    /**
     * Delegates to the session's factory; OperationsManager uses it to build contexts for comment
     * tasks.
     */
    public ActivityContextFactory getActivityContextFactory() {
        return getSession().getActivityContextFactory();
    }

    /**
     * Runs when a token refresh fails. It clears the stored token at once, then posts an alert to
     * the UI thread; both the OK button and dismissal end the session.
     */
    private static void showSessionFailedAndLogout(final ValvavanSession session) {
        UpLog.debug(LOG_TAG, "showSessionFailedAndLogout");
        SkydroidSettings.getInstance().clearAccountToken();

        UiThreadHelper.getInstance().post(() -> {
            final Context currentActiveContext = SkydroidAppState.getInstance().getCurrentActivity();
            // Falls back to the application context when no activity is in front.
            final Context context = (currentActiveContext != null) ? currentActiveContext : SkydroidApplication.getInstance();
            final Resources resources = context.getResources();

            // Used for both the OK and the dismiss callbacks, so the user leaves the session
            // either way.
            final Runnable actionOk = () -> {
                /* Sign out fully only while the session is still active. */
                if (isSessionActive()) {
                    UpLog.debug(LOG_TAG, "proceed with sign-out due to user pressed Ok or dialog has been dismissed");
                    SignOutHelper.signOut(context, true);
                } else {
                    // With no active instance, only the session that failed is stopped before
                    // returning to the login screen.
                    session.stop();
                    SignOutHelper.returnToLogin();
                }
            };

            AlertHelper.showAlertWithDismissCallback(context,
                    resources.getString(com.valvavan.skydroid.R.string.skydroid_token_failed_title),
                    resources.getString(com.valvavan.skydroid.R.string.skydroid_token_failed_message),
                    resources.getString(android.R.string.ok),
                    false,
                    actionOk,
                    actionOk
                    );
        });
    }

    /**
     * Uses the user service's current account data at once. Only when that is null does it start a
     * refresh on the background executor, marking the user service busy on subscribe and idle on
     * success or on error.
     */
    private void fetchUserDataState() {
        final UserService userService = getSession().getUserService();
        final UserData userData = userService.getUserAccount();
        updateUserInfoState(userData);

        if (userData == null) {
            // Drops any earlier refresh so an older callback cannot overwrite newer state; this
            // also resets userData to null.
            disposeUserDataSubscription();
            userDataSubscription = userService.refreshUserAccount()
                    .doOnSubscribe(subscription -> SkydroidIdleController.getInstance().setUserServiceBusy())
                    .subscribeOn(Schedulers.from(SkydroidExecutors.getBackgroundExecutor()))
                    .subscribe(
                        responsive -> {
                            SkydroidIdleController.getInstance().setUserServiceIdle();
                            updateUserInfoState(responsive);
                        },
                        e -> {
                            UpLog.warn(LOG_TAG, "error happened while getting UserData", e);
                            SkydroidIdleController.getInstance().setUserServiceIdle();
                        }
                    );
        }
    }

    /**
     * Disposal is skipped when already disposed, but userData is cleared in every case;
     * closeSessionInternal calls this on teardown.
     */
    private void disposeUserDataSubscription() {
        if (userDataSubscription != null && !userDataSubscription.isDisposed()) {
            userDataSubscription.dispose();
        }
        userData = null;
    }

    /**
     * Null data is only logged. Otherwise it stores the data, sets the analytics identity or stops
     * collection according to the user's opt-in, and caches the user's own UserInfo so lookups by
     * user id find the current user.
     */
    private void updateUserInfoState(final UserData userData) {
        UpLog.debug(LOG_TAG, "updateUserInfoState, userData [" + userData + "]");
        if (userData != null) {
            setUserData(userData);

            /* Analytics state is only changed once the user has seen the Analytics consent screen */
            if (!userData.isLastReviewedUnset()) {
                if (userData.isOptedIntoAnalytics()) {
                    Analytics.getInstance().setIdentity(userData.getAnalyticsId(), isInternalAccount(), DEVICE_VENDOR_TAG);
                } else {
                    Analytics.getInstance().stopCollectingEvents();
                }
            } else {
                UpLog.info(LOG_TAG, "user did not see Analytics consenst screen, therefore we could not change Analytics state");
            }

            final UserInfo userInfo = new UserInfo(userData.getFirstName(), userData.getLastName(), userData.getEmail(), userData.getUserId(), null);
            getUserInfoCache().putUserInfoInCache(userInfo);
        }
    }

    /**
     * False when no challenge holder is set; otherwise asks the holder whether a challenge is
     * still unanswered.
     */
    public static boolean isToSUpdatePending() {
        return pendingTokenManager != null ? pendingTokenManager.hasPendingToSUpdate() : false;
    }

    /**
     * Answers the challenge and drops the holder, so a second call does nothing.
     */
    public static void acceptPendingToSUpdate() {
        if (pendingTokenManager != null) {
            pendingTokenManager.acceptToSUpdate();
            pendingTokenManager = null;
        }
    }

    /**
     * Same as acceptPendingToSUpdate, but declines the challenge.
     */
    public static void declinePendingToSUpdate() {
        if (pendingTokenManager != null) {
            pendingTokenManager.declineToSUpdate();
            pendingTokenManager = null;
        }
    }

    /**
     * Creates the session instance under the class lock. If an instance already exists it is
     * returned as is and the given credentials are ignored. At least one of account and
     * accountToken must be non-null, else CREDENTIALS_MALFORMED is thrown before the lock is
     * taken.
     */
    private static SkydroidValvavan signIn(@Nullable final UpGateway gateway,
                                          @Nullable final Account account,
                                          @Nullable final AccountToken accountToken,
                                          @Nullable final ValvavanSession.TwoFactorAuthenticationListener twoFactorAuthenticationListener) throws SessionError {

        if (account == null && accountToken == null) {
            throw new SessionError(APP_SOURCE_NAME, SessionError.ErrorCode.CREDENTIALS_MALFORMED, "no credentials supplied");
        }

        synchronized (SkydroidValvavan.class) {
            if (instance == null) {
                final DeviceId deviceId = AndroidDeviceId.fromContext(SkydroidApplication.getInstance());
                final ClientId clientId = ClientId.fromInt(2000);
                final Context appContext = SkydroidApplication.getInstance();
                final boolean isDeviceConnectedToNetwork = NetworkStateReceiver.isNetworkConnected(appContext);

                final AccountTokenManager tokenManager = new AccountTokenManager(accountToken);
                // Published before the session is created, so a terms-of-service challenge raised
                // during sign-in can be answered through the static accept and decline methods.
                pendingTokenManager = tokenManager;

                // A supplied account token means a previous session is being resumed.
                final boolean resuming = accountToken != null;
                final ValvavanSession session;

                // A fresh sign-in resets app state first; resuming keeps it.
                if (!resuming) {
                    SignOutHelper.resetAppState(appContext, false);
                }

                final SignInToken signInToken = account != null ? account.getSignInToken() : null;

                // Stored before authenticating so the token survives a failed attempt;
                // authenticateSession clears it after success.
                if (signInToken != null) {
                    SkydroidSettings.getInstance().setSignInToken(signInToken);
                }

                // The gateway may be replaced by one for the current API; the returned gateway is
                // used for the session and saved in settings below.
                final UpGateway possibleUpdatedGateway = VersionUpgrader.getInstance().ensureCurrentApi(gateway);
                UpLog.debug(LOG_TAG, "The gateway for sign-in [" + possibleUpdatedGateway + "]");

                /* try to upgrade application */
                VersionUpgrader.getInstance().upgrade(appContext, false);

                final int appVersionCode = getAppVersionCode(appContext);

                final File cacheDir = appContext.getCacheDir();

                // Path choice, traced: a fresh sign-in with a two-factor listener, or any account
                // carrying a sign-in token, authenticates with credentials; otherwise a non-null
                // account token resumes. A plain account with no sign-in token, no listener and no
                // account token reaches the final throw, after app state has already been reset.
                if ((!resuming && twoFactorAuthenticationListener != null) || (account != null && account.getSignInToken() != null)) {
                    session = authenticateSession(possibleUpdatedGateway, account, clientId, deviceId, appVersionCode, cacheDir, tokenManager, twoFactorAuthenticationListener, isDeviceConnectedToNetwork);
                }
                else if (accountToken != null) {
                    session = resumeSession(possibleUpdatedGateway, accountToken, clientId, deviceId, appVersionCode, cacheDir, tokenManager, isDeviceConnectedToNetwork);
                }
                else {
                    throw new SessionError(APP_SOURCE_NAME, SessionError.ErrorCode.CREDENTIALS_MALFORMED, "no credentials supplied");
                }

                // The token manager needs the session before it will refresh tokens, since
                // shouldRefresh and refresh both test for it.
                tokenManager.setSession(session);

                /* persist account related info */
                if (account != null) {
                    SkydroidSettings.getInstance().setAccountUsername(account.getEmail());
                }

                // A null gateway leaves the gateway stored in settings unchanged.
                if (possibleUpdatedGateway != null) {
                    SkydroidSettings.getInstance().setGateway(possibleUpdatedGateway);
                }

                /* the account counts as just created when signing in with a sign-in token */
                SkydroidSettings.getInstance().setAccountJustCreated(signInToken != null);

                final Measure measure = new Measure("acquireSessionForAccount");
                // The constructor may throw SessionError; instance then stays null and the steps
                // below are skipped.
                instance = new SkydroidValvavan(session, tokenManager, possibleUpdatedGateway);

                /* Upgrade Skydroid if needed */
                VersionUpgrader.getInstance().upgrade(appContext, instance, true);

                /* Register with GCM */
                NotificationUtils.registerForPushIfNeeded(instance, SkydroidApplication.getInstance());
                measure.lap("Register with GCM");

                /* Register with FCM */
                NotificationUtils.requestTokenRefresh();
                measure.lap("Register with FCM");

                /* Set user instance name */
                if (!SkydroidSettings.getInstance().hasUserInstanceName()) {
                    // Runs only while no name is stored. The task saves the name in settings on
                    // success, so a failed attempt is retried at the next sign-in.
                    final String instanceName = DeviceInfoHelper.getDeviceName();
                    instance.getOperationsManager().setUserInstanceName(instanceName);
                    measure.lap("Setting user instance name");
                }

                measure.lap("Total sign in");

                /* obtain user info state */
                instance.fetchUserDataState();
                measure.lap("obtainedUserStateInfo");

                measure.stop();
            }

            // Returns the existing instance when another caller signed in first.
            return instance;
        }
    }

    /**
     * Returns the installed version code, or 0 when the package info lookup fails.
     */
    private static int getAppVersionCode(final Context context) {
        int retVal = 0;
        try {
            retVal = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            UpLog.info(LOG_TAG, "Cannot find package info:", e);
        }
        return retVal;
    }

    /**
     * Applies the flag to both the session and the file layer.
     */
    public void setOffline(boolean offline) {
        UpLog.debug(LOG_TAG, "setting sesssion to offline: " + offline);
        getSession().setOffline(offline);
        getUpFs().setOffline(offline);
    }

    /**
     * Fresh sign-in with an optional two-factor listener; no account token is passed.
     */
    static SkydroidValvavan signIn(
            @Nullable final UpGateway gateway,
            final Account account,
            @Nullable final ValvavanSession.TwoFactorAuthenticationListener twoFactorAuthenticationListener) throws SessionError {

        return signIn(gateway, account, null, twoFactorAuthenticationListener);
    }


    /**
     * Passes the account token so the session can resume; no two-factor listener is given.
     */
    static SkydroidValvavan signIn(@Nullable final UpGateway gateway, final Account account, final AccountToken accountToken) throws SessionError {
        return signIn(gateway, account, accountToken, null);
    }
    
    /**
     * Passes neither token nor listener, so it authenticates only when the account carries a
     * sign-in token.
     */
    static SkydroidValvavan signIn(@Nullable final UpGateway gateway, final Account account) throws SessionError {
        return signIn(gateway, account, null, null);
    }

    /**
     * Returns the live instance or builds one from the token and gateway stored in settings. The
     * unlocked null check skips the lock in the common case; inside the lock signIn re-checks
     * instance, and the same thread can enter signIn's synchronized block because Java monitors
     * are reentrant.
     */
    private static SkydroidValvavan restoreSessionFromToken() throws SessionError {
        if (instance == null) {

            synchronized (SkydroidValvavan.class) {
                // Without stored credentials it fails with CREDENTIALS_MALFORMED instead of
                // attempting a resume.
                if (!hasStoredCredentials()) {
                    throw new SessionError(APP_SOURCE_NAME, SessionError.ErrorCode.CREDENTIALS_MALFORMED, "no credentials supplied");
                } else {
                    final AccountToken accountToken = SkydroidSettings.getInstance().getAccountToken();
                    final UpGateway gateway = SkydroidSettings.getInstance().getGateway();
                    try {
                        // The return value is not used; signIn sets instance, which is returned
                        // below.
                        signIn(gateway, null, accountToken);
                    } catch (SessionError e) {
                        UpLog.debug(LOG_TAG, "we have catched error [" + e + "]");
                        throw e;
                    }
                }
            }
        }
        return instance;
    }

    private static void releaseSessionLock() {
        synchronized (SkydroidValvavan.class) {
            /* The session stays open; nothing is released here. */
        }
    }

    public static void closeSession() {
        closeSessionInternal(true);
    }

    /**
     * Tears down the instance under the class lock: stops and closes the session, closes the file
     * layer, optionally calls signOut on the session, stops the user data refresh, then clears
     * instance and the cached internal-account flag. Returns false if any exception escapes,
     * leaving the idle controller in place; true otherwise, including when no session was active.
     */
    private static boolean closeSessionInternal(boolean signOut) {
        boolean result;
        try {
            if (isSessionActive()) {
                synchronized (SkydroidValvavan.class) {
                    if (instance != null) {
                        try {
                            instance.session.stop();
                            instance.session.close();
                        } catch (IOException e) {
                            UpLog.error(LOG_TAG, "Cannot close valvavan session", e);
                        }
                        instance.upFs.close();
                        if (signOut) {
                            instance.session.signOut();
                        }
                        instance.disposeUserDataSubscription();
                        // From here isSessionActive reports false, and the next doWithSession call
                        // restores a session from settings.
                        instance = null;
                        isInternalAccount = null;
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            result = false;
        }

        if (result) {
            SkydroidIdleController.getInstance().destroyInstance();
        }
        return result;
    }

    /**
     * Builds the same client and device ids as sign-in and forwards the request. A SessionError
     * thrown while sending is passed to callback.onFailed when a callback is given, and is only
     * logged otherwise.
     */
    public static void resendConfirmationEmail(final UpGateway upGateway,
                                               final Account account,
                                               final ValvavanSession.ResendConfirmationEmailCallback callback) {
        Preconditions.checkNotNull(account);
        UpLog.logInfo(ValvavanSession.class, "resendConfirmationEmail");

        final SkydroidApplication application = SkydroidApplication.getInstance();
        final DeviceId deviceId = AndroidDeviceId.fromContext(SkydroidApplication.getInstance());
        final ClientId clientId = ClientId.fromInt(2000);
        final int appVersionCode = getAppVersionCode(application);

        try {
            ValvavanSession.resendConfirmationEmail(upGateway, clientId, deviceId, appVersionCode, account.getSignInToken(), account.getEmail(), callback);
        } catch (SessionError sessionError) {
            UpLog.warn(LOG_TAG, "not able to resend confirmaiton email", sessionError);
            if (callback != null) {
                callback.onFailed(sessionError);
            }
        }
    }

    /**
     * Mirrors resendConfirmationEmail for password checks: failures go to onValidationFailed when
     * a callback exists.
     */
    public static void validatePassword(final UpGateway upGateway,
                                               final String signInToken,
                                               final String password,
                                               final ValvavanSession.ValidationPasswordCallback callback) {
        Preconditions.checkNotNull(password);
        UpLog.logInfo(ValvavanSession.class, "validatePassword");

        final SkydroidApplication application = SkydroidApplication.getInstance();
        final DeviceId deviceId = AndroidDeviceId.fromContext(SkydroidApplication.getInstance());
        final ClientId clientId = ClientId.fromInt(2000);
        final int appVersionCode = getAppVersionCode(application);

        try {
            ValvavanSession.requestPasswordValidation(upGateway, clientId, deviceId, appVersionCode, signInToken, password, callback);
        } catch (SessionError sessionError) {
            UpLog.warn(LOG_TAG, "not able to validate password", sessionError);
            if (callback != null) {
                callback.onValidationFailed(sessionError);
            }
        }
    }

    /**
     * Creates an account without creating the app instance; the returned session goes back to the
     * caller. Fails fast with OFFLINE_MODE when no network is connected, and rethrows sign-up
     * errors after logging them.
     */
    public static ValvavanSession signUp(final UpGateway upGateway,
                                        final SignUpUserInfo signUpUserInfo,
                                        @Nullable ValvavanSession.SignInTokenListener signInTokenListener) throws SessionError {
        Preconditions.checkNotNull(signUpUserInfo);

        UpLog.logInfo(ValvavanSession.class, "signing up session");

        /* Check if network connected */
        if (!NetworkStateReceiver.isNetworkConnected(SkydroidApplication.getInstance())) {
            throw new SessionError(APP_SOURCE_NAME, SessionError.ErrorCode.OFFLINE_MODE, "device is offline");
        }

        try {
            final String username = signUpUserInfo.getEmail();
            final String provider = String.valueOf(signUpUserInfo.getIdentityProvider());
            UpLog.logVerbose(SkydroidValvavan.class, "Signing up with " + username + " with " + provider);

            final SkydroidApplication application = SkydroidApplication.getInstance();
            final DeviceId deviceId = AndroidDeviceId.fromContext(SkydroidApplication.getInstance());

            return ValvavanSession.signUp(upGateway, ClientId.fromInt(2000), deviceId, getAppVersionCode(application), signUpUserInfo, signInTokenListener);
        } catch (SessionError sessionError) {
            UpLog.warn(LOG_TAG, "not able to sign up", sessionError);
            throw sessionError;
        }
    }

    /**
     * Signs in with the account's credentials. Requires a connected network, throwing OFFLINE_MODE
     * otherwise, and stops the timing measure on every exit through the finally block.
     */
    private static ValvavanSession authenticateSession(final UpGateway gateway,
                                                      final Account account,
                                                      final ClientId clientId,
                                                      final DeviceId deviceId,
                                                      final int appVersionCode,
                                                      final File cacheDir,
                                                      ValvavanSession.AccountTokenListener listener,
                                                      ValvavanSession.TwoFactorAuthenticationListener twoFactorAuthenticationListener,
                                                      final boolean deviceConnected) throws SessionError {

        Preconditions.checkNotNull(account);
        Preconditions.checkNotNull(clientId);
        Preconditions.checkNotNull(deviceId);

        UpLog.logInfo(ValvavanSession.class, "authenticating session");

        /* Check if network connected */
        if (!NetworkStateReceiver.isNetworkConnected(SkydroidApplication.getInstance())) {
            throw new SessionError(APP_SOURCE_NAME, SessionError.ErrorCode.OFFLINE_MODE, "device is offline");
        }

        final Measure measure = new Measure("Authenticate", true);
        try {
            final String username = account.getEmail();

            // The password is used for the VALVAVAN identity provider, the provider id otherwise
            final String user_password = (account.getProvider() == ValvavanSession.IdentityProvider.VALVAVAN) ? account.getPassword() : account.getProviderId();

            final String provider = String.valueOf(account.getProvider());
            UpLog.logVerbose(SkydroidValvavan.class, "Signing in with " + username + " with " + provider);

            final ValvavanSession session = ValvavanSession.signIn(gateway,
                    account.getProvider(),
                    username,
                    user_password,
                    clientId,
                    deviceId,
                    appVersionCode,
                    cacheDir,
                    listener,
                    twoFactorAuthenticationListener,
                    account.getSignInToken(),
                    deviceConnected);

            /* we have successfully signed in, so we do not want to keep this */
            SkydroidSettings.getInstance().clearSignInToken();

            return session;

        } catch (SessionError sessionError) {
            UiThreadHelper.getInstance().runOnUiThread(() -> SkydroidApplication.getInstance());
            throw sessionError;
        } finally {
            measure.stop();
        }
    }

    /**
     * Resumes from a stored account token. Unlike authenticateSession it does not check the
     * network first; the connectivity flag is passed on to the session instead.
     */
    private static ValvavanSession resumeSession(final UpGateway gateway,
                                                final AccountToken accountToken,
                                                final ClientId clientId,
                                                final DeviceId deviceId,
                                                final int appVersionCode,
                                                final File cacheDir,
                                                final ValvavanSession.AccountTokenListener listener,
                                                final boolean deviceConnected) throws SessionError {
        UpLog.logDebug(ValvavanSession.class, "resuming session");

        return ValvavanSession.signInWithAccountToken(gateway, accountToken, clientId, deviceId, appVersionCode, cacheDir, listener, deviceConnected);
    }

    public UserId getUserId() {
        return session.getUserId();
    }

    public InstanceId getInstanceId() {
        return session.getInstanceId();
    }

    /**
     * Runs the callback with the live instance, restoring one if needed, and returns null on any
     * exception after logging it, so callers must treat null as failure.
     */
    public static <I, R> R doWithSession(final ValvavanCallback<I, R> valvavanCallback, final I... args) {
        try {
            return doWithSessionOrThrow(valvavanCallback, args);
        } catch (Exception e) {
            UpLog.warn(LOG_TAG, "failure occurred in doWithSession", e);
            return null;
        }
    }

    /**
     * Same as above with a failure callback for UpException; anything that callback throws, and
     * any other exception, is logged and turned into null.
     */
    public static <I, R> R doWithSession(final ValvavanCallback<I, R> valvavanCallback,
                                         @Nullable final ValvavanFailureCallback valvavanFailureCallback,
                                         final I... args) {
        try {
            return doWithSessionOrThrow(valvavanCallback, valvavanFailureCallback, args);
        } catch (Exception e) {
            UpLog.warn(LOG_TAG, "failure occurred in doWithSession", e);
            return null;
        }
    }

    /**
     * Variant without a failure callback, so an UpException is swallowed and the result is null.
     */
    public static <I, R> R doWithSessionOrThrow(final ValvavanCallback<I, R> valvavanCallback,
                                                final I... args) throws UpException {
        return doWithSessionOrThrow(valvavanCallback, null, args);
    }

    /**
     * Returns null at once when no callback is given. An UpException thrown inside the try goes to
     * the failure callback, which may rethrow it; if it does not, the result is null. Other
     * exceptions propagate to the caller.
     */
    public static <I, R> R doWithSessionOrThrow(final ValvavanCallback<I, R> valvavanCallback,
                                                @Nullable final ValvavanFailureCallback valvavanFailureCallback,
                                                final I... args) throws UpException {
        if (valvavanCallback != null) {
            SkydroidValvavan acquired = null;

            try {
                acquired = restoreSessionFromToken();
                return valvavanCallback.withValvavan(acquired, args);
            } catch (final UpException e) {
                if (valvavanFailureCallback != null) {
                    valvavanFailureCallback.onFailure(e);
                }

                return null;
            } finally {
                if (acquired != null) {
                    releaseSessionLock();
                }
            }
        }

        return null;
    }

    public ValvavanSession getSession() {
        return session;
    }

    public OperationsManager getOperationsManager() {
        return operationsManager;
    }

    public ViewInfoCache getViewInfoCache() {
        return viewInfoCache;
    }

    public UserInfoCache getUserInfoCache() {
        return userInfoCache;
    }

    /**
     * Work to run with the live instance; args are passed through unchanged from doWithSession.
     */
    public interface ValvavanCallback<I, R> {
        R withValvavan(SkydroidValvavan owner, I... args) throws UpException;
    }

    /**
     * Receives an UpException raised during session work; throwing from it makes
     * doWithSessionOrThrow throw.
     */
    public interface ValvavanFailureCallback {
        void onFailure(UpException e) throws UpException;
    }

    /**
     * Turns user actions into tasks on the session's task queues. Each method builds one task or a
     * batch, picks the queue and, where callers need to follow progress, returns the task. Actions
     * given no view id fall back to the owner's home view.
     */
    public static final class OperationsManager {

        /**
         * Priority values passed to createQueue; both mutation queues share the same value.
         */
        private static final int PRIORITY_IMMEDIATE = 0;
        private static final int PRIORITY_UPLOAD = 10;
        private static final int PRIORITY_MEDIUM = 50;
        private static final int PRIORITY_MUTATION = 100;

        private static final String UPLOAD_QUEUE_NAME = "Upload";
        private static final String UPDATE_PAYLOAD_QUEUE_NAME = "UpdatePayload";
        private static final String MUTATION_QUEUE_NAME = "Mutation";
        private static final String HIDDEN_MUTATION_QUEUE_NAME = "MutationHidden";
        private static final String RECORD_READ_QUEUE_NAME = "RecordDocRead";
        /**
         * Static, so the counts are shared by every OperationsManager built in the process and are
         * not reset per session.
         */
        private static final BusyTaskObserver busyTaskObserver = new BusyTaskObserver();
        private static final SchedulerTaskObserver schedulerTaskObserver = new SchedulerTaskObserver();

        private SkydroidValvavan owner;
        private final TaskQueue<AbstractTask> uploadQueue;
        private final TaskQueue<AbstractTask> updatePayloadQueue;
        private final TaskQueue<AbstractTask> mutationQueue;
        private final TaskQueue<AbstractTask> mutationHiddenQueue;
        /**
         * Read records get their own queue, created with the immediate priority value.
         */
        private final TaskQueue<RecordDocumentReadTask> readQueue;

        private final TaskScheduler scheduler;

        /**
         * Creates the five queues on the session's task queue manager and subscribes both
         * observers to its result stream.
         */
        private OperationsManager(final SkydroidValvavan owner) {
            this.owner = owner;

            final TaskQueueManager taskQueueManager = owner.getSession().getTaskQueueManager();
            this.uploadQueue = taskQueueManager.createQueue(PRIORITY_UPLOAD, UPLOAD_QUEUE_NAME);
            this.updatePayloadQueue = taskQueueManager.createQueue(PRIORITY_MEDIUM, UPDATE_PAYLOAD_QUEUE_NAME);
            this.mutationQueue = taskQueueManager.createQueue(PRIORITY_MUTATION, MUTATION_QUEUE_NAME);
            this.mutationHiddenQueue = taskQueueManager.createQueue(PRIORITY_MUTATION, HIDDEN_MUTATION_QUEUE_NAME);
            this.readQueue = taskQueueManager.createQueue(PRIORITY_IMMEDIATE, RECORD_READ_QUEUE_NAME);

            final Flowable<TaskResult> taskResults = taskQueueManager.getResults();
            // Only mutation and update-payload results feed the pending-task count behind
            // hasPendingTasks and TasksBusyChangedEvent; uploads, hidden mutations and reads are
            // left out.
            taskResults
                    .filter(taskResult -> (taskResult.getQueueId() == mutationQueue.getNumericId()) ||
                            (taskResult.getQueueId() == updatePayloadQueue.getNumericId()))
                    .map(TaskResult::getState)
                    .subscribe(busyTaskObserver);

            // Results from every queue feed the idle controller's task processor state.
            taskResults
                    .map(TaskResult::getState)
                    .subscribe(schedulerTaskObserver);

            // The task queue manager also serves as the scheduler that receives every task.
            this.scheduler = taskQueueManager;
        }

        /**
         * Shared by both uploadFile overloads and always targets the home view. Extra flags carry
         * the existing document's native handle, or 0 when there is none.
         */
        private UploadFileTask buildUploadTask(final File file, final Map<MetadataKey, Object> metadata,
                                                   final boolean checkDuplicates, final ActivityContext.Upload activityContext, final DocumentQueryResult existingDocument) {
            Preconditions.checkNotNull(file, "file");
            Preconditions.checkNotNull(activityContext, "activityContext");
            UploadFileTask.Builder uploadTaskBuilder = UploadFileTask.builder(owner.getHomeViewId(), file, checkDuplicates, activityContext);

            uploadTaskBuilder.setExtraFlags(existingDocument != null ? existingDocument.getNativeHandle() : 0);

            if (metadata != null) {
                uploadTaskBuilder.setMetadata(metadata);
            }
            return uploadTaskBuilder.build();
        }

        /**
         * New uploads go to the upload queue with no existing document.
         */
        public UploadFileTask uploadFile(final File file, final Map<MetadataKey, Object> metadata,
                                         final boolean checkDuplicates, final ActivityContext.Upload activityContext) {
            final UploadFileTask uploadFileTask = buildUploadTask(file, metadata, checkDuplicates, activityContext, null);
            scheduler.addTask(uploadQueue, uploadFileTask);
            UpLog.debug(LOG_TAG, "Upload submitted for file :" + file.getPath());
            return uploadFileTask;
        }

        /**
         * Unlike the overload above, this one always uses the update-payload queue, even when
         * existingDocument is null.
         */
        public UploadFileTask uploadFile(final File file, final Map<MetadataKey, Object> metadata,
                                         final boolean checkDuplicates, final ActivityContext.Upload activityContext, final DocumentQueryResult existingDocument) {
            final UploadFileTask uploadFileTask = buildUploadTask(file, metadata, checkDuplicates, activityContext, existingDocument);
            scheduler.addTask(updatePayloadQueue, uploadFileTask);
            UpLog.debug(LOG_TAG, "Upload submitted for file :" + file.getPath());
            return uploadFileTask;
        }

        /**
         * Replaces the content of upDocument from file. The view comes from optionalViewId when
         * present, else the home view; the task goes to the update-payload queue, so the busy
         * observer counts it.
         */
        public UploadFileTask updateDocumentContent(final File file,
                                                    final Map<MetadataKey, Object> metadata,
                                                    final UpDocument upDocument,
                                                    final Optional<ViewId> optionalViewId,
                                                    final boolean checkDuplicates,
                                                    final ActivityContext.Upload activityContext,
                                                    final DocumentQueryResult existingDocument)
        {
            Preconditions.checkNotNull(file, "file");
            Preconditions.checkNotNull(activityContext, "activityContext");
            UploadFileTask.Builder uploadTaskBuilder =
                    UploadFileTask.builder(optionalViewId.isPresent() ? optionalViewId.get() : owner.getHomeViewId(),
                    file, checkDuplicates, activityContext);

            uploadTaskBuilder.setExtraFlags(existingDocument != null ? existingDocument.getNativeHandle() : 0);
            if (metadata != null) {
                uploadTaskBuilder.setMetadata(metadata);
            }
            uploadTaskBuilder.setDocument(upDocument);
            UploadFileTask uploadFileTask = uploadTaskBuilder.build();
            scheduler.addTask(updatePayloadQueue, uploadFileTask);
            UpLog.debug(LOG_TAG, "Upload submitted for file :" + file.getPath() + " updating document : " + upDocument);
            return uploadFileTask;
        }

        /**
         * Queues a metadata change on the mutation queue, using fromViewId, or the home view when
         * it is null.
         */
        public UpdateDocumentMetadataTask updateDocumentMetadata(final Map<MetadataKey, Object> metadata,
                                                                 UpDocument upDocument,
                                                                 @Nullable final ViewId fromViewId,
                                                                 ActivityContext activityContext) {
            Preconditions.checkNotNull(activityContext, "activityContext");
            Preconditions.checkNotNull(metadata.size(), "metadata");

            final UpdateDocumentMetadataTask mutationTask = UpdateDocumentMetadataTask.builder(fromViewId == null ?
                    owner.getHomeViewId() : fromViewId,
                    upDocument, activityContext)
                    .setMetadata(metadata)
                    .build();

            scheduler.addTask(mutationQueue, mutationTask);
            UpLog.debug(LOG_TAG, "Update metadata for document :" + upDocument);
            return mutationTask;
        }

        /**
         * Hides the document in the view: it gets the hidden flag that the hidden-items cluster
         * queries for.
         */
        public UpdateDocumentMetadataTask hideItem(final ViewId viewId, final UpDocument upDocument,
                                                   final ActivityContext activityContext) {
            // A one-entry map; the call below passes viewId as the source view, so a null viewId
            // means the home view.
            Map<MetadataKey, Object> hidden = new java.util.HashMap<>();
            hidden.put(MetadataKey.IPHOTO_HIDDEN, Boolean.TRUE);
            return updateDocumentMetadata(hidden, upDocument, viewId, activityContext);
        }

        /**
         * Null metadata is skipped; otherwise every entry is copied into the builder. Uses the
         * home view when viewId is null.
         */
        public CutVideoDocumentTask cutVideoDocument(final Map<MetadataKey, Object> metadata,
                                                              UpDocument upDocument,
                                                              @Nullable final ViewId viewId,
                                                     final ArrayList<CutVideoDocumentTask.Segment> segments,
                                                        ActivityContext activityContext) {
            final CutVideoDocumentTask.Builder cutVideoTaskbuilder = CutVideoDocumentTask.newBuilder(viewId == null ? owner.getHomeViewId() : viewId, upDocument, segments, activityContext);
            if (metadata != null) {
                cutVideoTaskbuilder.putAll(metadata);
            }

            final CutVideoDocumentTask cutVideoDocumentTask = cutVideoTaskbuilder.build();
            scheduler.addTask(mutationQueue, cutVideoDocumentTask);
            UpLog.debug(LOG_TAG, "CutVideo for document :" + upDocument);
            return cutVideoDocumentTask;
        }

        /**
         * Queues a revert on the mutation queue; a null viewId means the home view.
         */
        public RevertDocumentTask revertDocument(final UpDocument upDocument,
                                                     @Nullable final ViewId viewId,
                                                     ActivityContext.Upload activityContext) {
            Preconditions.checkNotNull(upDocument, "upDocument");
            Preconditions.checkNotNull(activityContext, "activityContext");

            final RevertDocumentTask revertDocumentTask =
                    RevertDocumentTask.newBuilder(
                            viewId == null ? owner.getHomeViewId() : viewId,
                            upDocument,
                            activityContext).build();
            scheduler.addTask(mutationQueue, revertDocumentTask);
            UpLog.debug(LOG_TAG, "RevertDocument for document :" + upDocument);
            return revertDocumentTask;
        }

        /**
         * Goes to the hidden mutation queue, which the busy observer does not count.
         */
        public void createUploadActivity(final UpDocument upDocument, final ActivityContext.Upload activityContext) {
            Preconditions.checkNotNull(activityContext, "activityContext");
            Preconditions.checkNotNull(upDocument, "upDocument");
            CreateUploadActivityTask uploadTask = CreateUploadActivityTask.create(upDocument, activityContext);
            scheduler.addTask(mutationHiddenQueue,uploadTask);
            UpLog.debug(LOG_TAG, "create upload activity for :" + upDocument);
        }

        /**
         * Items without an UpDocument are ignored, so nothing is queued and nothing is logged.
         */
        public void recordDocumentRead(final DocumentItem documentItem, final ViewId srcViewId, final ActivityContext.Read activityContext) {
            Preconditions.checkNotNull(documentItem, "documentItem");
            Preconditions.checkNotNull(srcViewId, "srcViewId");
            Preconditions.checkNotNull(activityContext, "activityContext");
            UpDocument upDocument = documentItem.getUpDocument();
            if (upDocument != null) {
                RecordDocumentReadTask recordDocumentReadTask =
                        RecordDocumentReadTask.create(srcViewId, upDocument, activityContext);
                scheduler.addTask(readQueue, recordDocumentReadTask);
                UpLog.debug(LOG_TAG, "ReadTask submitted for document :" + upDocument
                        + "\n\n from View : " + srcViewId);
            }
        }

        /**
         * Throws IllegalArgumentException when viewId or upDocument is null; activityContext is
         * not checked.
         */
        public AddDocumentToViewTask addDocumentToView(final ViewId viewId,
                                                       final UpDocument upDocument,
                                                       final ActivityContext.Share activityContext) {

            if (viewId == null || upDocument == null) {
                throw new IllegalArgumentException("ViewId, UpDocument, and HomeViewId cannot be null");
            }

            AddDocumentToViewTask addTask =
                    AddDocumentToViewTask.create(viewId, upDocument, activityContext);
            scheduler.addTask(mutationQueue, addTask);
            UpLog.debug(LOG_TAG, "Adding document :" + upDocument
                    + "\n\nin View : " + viewId);
            return addTask;
        }

        /**
         * Convenience overload that takes the target view from the cluster.
         */
        public void shareCollection(ViewCluster viewCluster,
                                    List<DocumentItem> items,
                                    ActivityContext.Share activityContext,
                                    CollectionAnalytics.ShareData shareData) {
            shareCollection(viewCluster.getViewId(), items, activityContext, shareData);
        }

        public void shareCollection(ViewId viewId,
                                    List<DocumentItem> items,
                                    ActivityContext.Share activityContext,
                                    CollectionAnalytics.ShareData shareData) {
            shareCollection(viewId, items, activityContext, shareData, null);
        }

        /**
         * Shares items into viewId as one mutable batch on the mutation queue. Owned items are
         * added directly; items owned by others are first copied from their own view. With the
         * home view as target no add tasks are built. Example with a non-home target, owned A and
         * B and foreign C: the batch starts with add A, add B and copy C; after scheduling, an add
         * for the copy of C joins the same batch.
         */
        public void shareCollection(ViewId viewId,
                                    List<DocumentItem> items,
                                    ActivityContext.Share activityContext,
                                    CollectionAnalytics.ShareData shareData,
                                    BatchTaskObserver batchTaskObserver) {

            // Analytics are logged before any task is built, even when items is empty.
            CollectionAnalytics.logShare(shareData);

            // Sharing into the home view counts as a copy; this flag is also passed to each
            // CopyDocumentTask.
            boolean mutationIsCopy = viewId.equals(owner.getHomeViewId());
            List<AbstractTask> tasks = new ArrayList<>();
            List<CopyDocumentTask> copyToHomeViewTasks = new ArrayList<>();
            MutableBatchTask mutableBatchTask = new MutableBatchTask(mutationQueue, batchTaskObserver);

            for (DocumentItem item : items) {
                if (isOwnedByUser(item)) {
                    if (!mutationIsCopy) {
                        tasks.add(AddDocumentToViewTask.create(viewId, item.getUpDocument(), activityContext));
                    }
                } else {
                    CopyDocumentTask copyTask = CopyDocumentTask.create(item.getViewId(),
                            item.getUpDocument(),
                            mutationIsCopy,
                            activityContext);
                    // For a non-home target, a copy that fails because of a duplicate is turned
                    // into an add of the existing document.
                    if (!mutationIsCopy) {
                        copyTask.setContinuation(new CopyTaskDuplicateHandlingContinuation(viewId,
                                activityContext,
                                mutableBatchTask));
                    }
                    copyToHomeViewTasks.add(copyTask);
                    tasks.add(copyTask);
                }
            }

            mutableBatchTask.add(tasks);

            // Scheduled before the follow-up adds below are built.
            mutableBatchTask.schedule(scheduler);

            // Each follow-up add uses the document of its copy task and is appended to the batch
            // already scheduled.
            if (!mutationIsCopy) {
                tasks = new ArrayList<>();
                for (CopyDocumentTask copyTask : copyToHomeViewTasks) {
                    tasks.add(AddDocumentToViewTask.create(viewId, copyTask.getDocument(), activityContext));
                }
                mutableBatchTask.add(tasks);
            }
        }

        /**
         * Compares the session's user id with the item's owner id.
         */
        private boolean isOwnedByUser(DocumentItem item) {
            return owner.getUserId().equals(item.getOwnerId());
        }

        /**
         * Queues a copy with the copy flag set; throws IllegalArgumentException when upDocument or
         * srcViewId is null.
         */
        public CopyDocumentTask copyDocumentToView(final ViewId srcViewId,
                                                   final UpDocument upDocument,
                                                   final ActivityContext.Share activityContext) {

            if (upDocument == null || srcViewId == null) {
                throw new IllegalArgumentException("HomeViewId, UpDocument, and SrcViewId cannot be null");
            }

            CopyDocumentTask copyTask =
                    CopyDocumentTask.create(srcViewId, upDocument, true, activityContext);
            scheduler.addTask(mutationQueue, copyTask);

            return copyTask;
        }

        /**
         * Logs analytics, then queues one remove task per item as a plain task list rather than a
         * batch.
         */
        public void removeDocumentsFromView(ViewCluster viewCluster,
                                            List<DocumentItem> items,
                                            ActivityContext activityContext) {

            CollectionAnalytics.logRemoveFromCollection(items, viewCluster.isShared(), viewCluster.isPublic());

            List<AbstractTask> tasks = new ArrayList<>();

            for (DocumentItem item : items) {
                tasks.add(RemoveDocumentFromViewTask.create(viewCluster.getViewId(), item.getUpDocument(), activityContext));
            }

            scheduler.addTasks(mutationQueue, tasks);
        }

        /**
         * Worker shared by the public overload, which adds analytics on top.
         */
        private SetPublicVisibilityForViewTask setPublicVisibility(final ViewId viewId,
                                                                   final boolean publicVisibility,
                                                                   final ActivityContext.Share activityContext) {

            SetPublicVisibilityForViewTask task =
                    SetPublicVisibilityForViewTask.create(viewId, publicVisibility, activityContext);
            scheduler.addTask(mutationQueue, task);

            return task;
        }

        /**
         * Requires a cluster; a null user id list counts as zero shared users for analytics.
         */
        public SetPublicVisibilityForViewTask setPublicVisibility(ViewCluster viewCluster, final boolean publicVisibility, final ActivityContext.Share activityContext) {

            Preconditions.checkNotNull(viewCluster, "cluster");
            SetPublicVisibilityForViewTask task = setPublicVisibility(viewCluster.getViewId(), publicVisibility, activityContext);
            int sharedUserCount = viewCluster.getUserIds() != null ?
                    viewCluster.getUserIds().size() : 0;
            CollectionAnalytics.logTogglePublic(viewCluster.getChildren(),
                    publicVisibility,
                    viewCluster.isShared(),
                    sharedUserCount);

            return task;
        }

        /**
         * Logs analytics before queuing the rename.
         */
        public RenameViewTask renameView(final ViewCluster cluster,
                                         final String newViewName,
                                         final ActivityContext activityContext) {

            CollectionAnalytics.logRenameCollection(cluster.getChildren());
            RenameViewTask renameViewTask = RenameViewTask.create(cluster.getViewId(), newViewName, activityContext);
            scheduler.addTask(mutationQueue, renameViewTask);

            return renameViewTask;
        }

        /**
         * Queues a view with default settings, then shares items into it using that task's view
         * id, which is read right after the task is queued. The share context counts items.size()
         * files.
         */
        public ViewId createViewFromItems(List<DocumentItem> items, CategoryGroup categoryGroup, boolean isPublic) {
            Preconditions.checkNotNull(items, "items");
            ActivityContext.Share activityContext = owner.getSession().getActivityContextFactory().createShare(ActivityContext.FileCategory.FILE, items.size(), 0L);
            CreateViewTask createViewTask = CreateViewTask.createDefault(activityContext);
            scheduler.addTask(mutationQueue, createViewTask);

            CollectionAnalytics.ShareData shareData = new CollectionAnalytics.ShareData(items,
                    categoryGroup,
                    true,
                    false,
                    false,
                    true,
                    0,
                    isPublic,
                    false,
                    true
                    );

            shareCollection(createViewTask.getViewId(), items, activityContext, shareData, null);

            return createViewTask.getViewId();
        }

        /**
         * Builds one invite task per email address and queues them together on the mutation queue.
         */
        public void inviteUsersToView(ViewId viewId,
                                      List<String> emails,
                                      ActivityContext.Share activityContext) {

            List<AbstractTask> tasks = new ArrayList<>();
            for (String email : emails) {
                tasks.add(InviteUserToViewTask.create(viewId, email, activityContext));
            }
            scheduler.addTasks(mutationQueue, tasks);
        }

        /**
         * Rejects a null name with IllegalArgumentException.
         */
        public CreateViewTask createView(final String viewName,
                                         final ActivityContext activityContext) {
            if (viewName == null) {
                throw new IllegalArgumentException("Name cannot be null");
            }

            CreateViewTask createViewTask = CreateViewTask.create(viewName, activityContext);
            scheduler.addTask(mutationQueue, createViewTask);

            return createViewTask;
        }

        /**
         * Rejects a null viewId; userId is passed on unchecked.
         */
        public RemoveUserFromViewTask removeUserFromView(ViewId viewId, UserId userId, ActivityContext activityContext) {
            if (viewId == null) {
                throw new IllegalArgumentException("ViewId cannot be null");
            }

            RemoveUserFromViewTask removeUserFromViewTask = RemoveUserFromViewTask.create(viewId, userId, activityContext);
            scheduler.addTask(mutationQueue, removeUserFromViewTask);
            return removeUserFromViewTask;
        }

        /**
         * makeVisibleInActivityFeed picks the mutation queue when true and the hidden mutation
         * queue when false.
         */
        public DeleteDocumentTask deleteDocument(final UpDocument upDocument, final ActivityContext activityContext, boolean makeVisibleInActivityFeed) {
            DeleteDocumentTask deleteDocumentTask = DeleteDocumentTask.create(upDocument, activityContext);
            TaskQueue<AbstractTask> queueToUse = makeVisibleInActivityFeed ? mutationQueue : mutationHiddenQueue;
            scheduler.addTask(queueToUse, deleteDocumentTask);
            return deleteDocumentTask;
        }

        /**
         * Deletes all items as one immutable batch on the mutation queue, reporting through
         * batchTaskObserver.
         */
        public void deleteDocuments(final List<DocumentItem> documentItem,
                                    final ActivityContext activityContext,
                                    final BatchTaskObserver batchTaskObserver) {

            ArrayList<AbstractTask> tasks = new ArrayList<>();
            for (DocumentItem item : documentItem) {
                tasks.add(DeleteDocumentTask.create(item.getUpDocument(), activityContext));
            }

            ImmutableBatchTask.create(mutationQueue, tasks, batchTaskObserver)
                    .schedule(scheduler);
        }

        /**
         * Returns null and queues nothing when the comment is null or empty; the context is built
         * with the FILE category.
         */
        public AddCommentTask addComment(final ViewId viewId, final DocumentItem documentItem, final String comment) {
            if (TextUtils.isEmpty(comment)) {
                UpLog.warn(LOG_TAG, "Cannot add empty comment");
                return null;
            }
            AddCommentTask addCommentTask =
                    AddCommentTask.create(viewId, documentItem.getUpDocument(), comment, owner.getActivityContextFactory().createContext(ActivityContext.FileCategory.FILE));
            scheduler.addTask(mutationQueue, addCommentTask);
            return addCommentTask;
        }

        /**
         * Builds its context with the FILE category like addComment and queues on the mutation
         * queue.
         */
        public DeleteCommentTask deleteComment(final ViewId viewId, final CommentId commentId) {
            DeleteCommentTask deleteCommentTask =
                    DeleteCommentTask.create(viewId, commentId, owner.getActivityContextFactory().createContext(ActivityContext.FileCategory.FILE));
            scheduler.addTask(mutationQueue, deleteCommentTask);
            return deleteCommentTask;
        }

        /**
         * Registration goes to the hidden mutation queue with the session's client id.
         */
        public RegisterForPushNotificationsTask registerForPushNotifications(final String registrationId) {
            Preconditions.checkNotNull(registrationId, "registrationId");
            RegisterForPushNotificationsTask registerTask = RegisterForPushNotificationsTask.create(owner.getSession().getClientId(), registrationId);
            scheduler.addTask(mutationHiddenQueue, registerTask);
            return registerTask;
        }

        /**
         * The name is saved in settings only after the task succeeds; signIn checks that setting
         * to decide whether to send it again.
         */
        public void setUserInstanceName(final String instanceName) {
            Preconditions.checkNotNull(instanceName, "instanceName");
            SetUserInstanceNameTask setUserInstanceNameTask = SetUserInstanceNameTask.create(instanceName);
            setUserInstanceNameTask.setContinuation(abstractTaskState -> {
                if (AbstractTask.State.SUCCEEDED == abstractTaskState.getState()) {
                    SkydroidSettings.getInstance().setUserInstanceName(instanceName);
                }
            });
            scheduler.addTask(mutationHiddenQueue, setUserInstanceNameTask);
        }

        /**
         * The three upload-group methods queue the same task type on the hidden mutation queue and
         * differ only in the action; this one sends COMPLETE.
         */
        public void completeUpload(final ActivityContext.Upload uploadContext) {
            Preconditions.checkNotNull(uploadContext, "uploadContext");
            UpdateUploadGroupTask updateUploadGroupTask =
                UpdateUploadGroupTask.create(UploadGroupAction.COMPLETE, uploadContext);
            scheduler.addTask(mutationHiddenQueue, updateUploadGroupTask);
        }

        /**
         * Same pattern with the CREATE action.
         */
        public void createUploadGroup(final ActivityContext.Upload uploadContext) {
            Preconditions.checkNotNull(uploadContext, "uploadContext");
            UpdateUploadGroupTask updateUploadGroupTask =
                    UpdateUploadGroupTask.create(UploadGroupAction.CREATE, uploadContext);
            scheduler.addTask(mutationHiddenQueue, updateUploadGroupTask);
        }

        /**
         * Same pattern with the PAUSE action.
         */
        public void pauseUpload(final ActivityContext.Upload uploadContext) {
            Preconditions.checkNotNull(uploadContext, "uploadContext");
            UpdateUploadGroupTask updateUploadGroupTask =
                    UpdateUploadGroupTask.create(UploadGroupAction.PAUSE, uploadContext);
            scheduler.addTask(mutationHiddenQueue, updateUploadGroupTask);
        }

        /**
         * True while the shared mutation and update-payload counter is above zero.
         */
        public boolean hasPendingTasks() {
            return busyTaskObserver.hasPendingTasks();
        }

        /**
         * Attached to copy tasks when sharing into a non-home view. Only the FAILED state is
         * handled: if the failure carries a duplicate record, the existing document is added to
         * the target view in the same batch; other failures are logged and other states are
         * ignored.
         */
        private final class CopyTaskDuplicateHandlingContinuation implements AbstractTask.Continuation<CopyDocumentTask> {
            private final ViewId targetViewId;
            private final ActivityContext.Share share;
            private MutableBatchTask batchTask;

            public CopyTaskDuplicateHandlingContinuation(final ViewId targetViewId, final ActivityContext.Share share, final MutableBatchTask batchTask) {
                this.targetViewId = targetViewId;
                this.share = share;
                this.batchTask = batchTask;
            }

            @Override
            public void onTaskDone(CopyDocumentTask task) {
                switch (task.getState()) {
                    case FAILED:
                        Exception e = task.getFailure();
                        Optional<DuplicateRevisionRecord> duplicate = DuplicateDetector.extractDuplicateRecord(e);
                        if (duplicate.isPresent()) {
                            final UpDocument existingDocument = duplicate.get().getDocument();
                            AddDocumentToViewTask addDocumentToViewTask =
                                    AddDocumentToViewTask.create(targetViewId, existingDocument, share);
                            this.batchTask.add(addDocumentToViewTask);
                        } else {
                            UpLog.warn(LOG_TAG, "Copy task failed : " + e.getMessage(), e);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Supplies the access token for requests and receives the session's token callbacks. It keeps
     * the latest token in memory and in settings, limits how often refreshes are requested, and
     * holds a terms-of-service challenge until the user answers.
     */
    private static class AccountTokenManager implements UpRequest.AccessTokenProvider, ValvavanSession.AccountTokenListener {

        /* minimum time between two token refresh requests */
        private static final long TOKEN_REFRESH_INTERVAL_MILLIS = 10000;

        /**
         * Starts as the token given to signIn (null for a fresh sign-in) and is replaced on each
         * onTokenChanged.
         */
        private AccountToken accountToken;
        private ValvavanSession session;
        private ValvavanSession.ToSAcceptanceChallenge pendingToSChallenge;
        /**
         * Time of the last refresh request; 0 until the first one, so the first refresh always
         * passes the interval check.
         */
        private long lastRefreshTimeMillis;

        public AccountTokenManager(AccountToken accountToken) {
            this.accountToken = accountToken;
        }

        /**
         * Stores the new token in memory and in settings, where restoreSessionFromToken later
         * reads it.
         */
        @Override
        public synchronized void onTokenChanged(ValvavanSession session, AccountToken newToken) {
            UpLog.warn(LOG_TAG, "onTokenChanged");
            this.accountToken = newToken;

            /* persist session info */
            SkydroidSettings.getInstance().setAccountToken(newToken);
        }

        /**
         * Clears the pending holder and shows the failure alert, which ends in sign-out.
         */
        @Override
        public void onTokenRefreshFailed(ValvavanSession valvavanSession,
                                          SessionError error) {
            UpLog.warn(LOG_TAG, "ValvavanSession account token refresh failed: " + error);
            pendingTokenManager = null;
            showSessionFailedAndLogout(valvavanSession);
        }

        /**
         * Marks sign-in idle, pairing with setSignInBusy in onToSAcceptanceChallenge.
         */
        @Override
        public void onSessionStarted(ValvavanSession session) {
            UpLog.info(LOG_TAG, "onSessionReady, success [" + (session != null) + "]");
            pendingTokenManager = null;
            SkydroidIdleController.getInstance().setSignInIdle();
        }

        /**
         * Keeps the challenge until acceptToSUpdate or declineToSUpdate answers it.
         */
        @Override
        public void onToSAcceptanceChallenge(ValvavanSession.ToSAcceptanceChallenge challenge) {
            UpLog.debug(LOG_TAG, "onToSAcceptanceChallenge");
            pendingToSChallenge = challenge;
            // Makes the static accept and decline methods reach this challenge. Sign-in is marked
            // busy until onSessionStarted marks it idle.
            pendingTokenManager = this;
            SkydroidIdleController.getInstance().setSignInBusy();
            showToSUpdateActivity();
        }

        /**
         * Opens the update screen only when an activity is in front and the app is not
         * backgrounded; otherwise it only logs, and the challenge stays pending.
         */
        private static void showToSUpdateActivity() {
            final Activity activity = SkydroidAppState.getInstance().getCurrentActivity();
            final boolean inBackground = SkydroidAppState.getInstance().isBackgrounded();
            UpLog.info(LOG_TAG, "showToSUpdateActivity, current activity [" + activity + "], inBackground [" + inBackground + "]");

            if (activity != null && !inBackground) {
                ToSAgreementUpdateActivity.start(activity);
            } else {
                UpLog.info(LOG_TAG, "showToSUpdateActivity, we do not want to disturb user by showing a UI," +
                        " therefore killing the app and by next time launch user shall see necessary ToS UI");
            }
        }

        /**
         * Does nothing when no challenge is pending, and clears it after answering so it is
         * answered once.
         */
        private void acceptToSUpdate() {
            if (pendingToSChallenge != null) {
                UpLog.debug(LOG_TAG, "acceptToSUpdate");
                pendingToSChallenge.accept();
                pendingToSChallenge = null;
            }
        }

        private void declineToSUpdate() {
            if (pendingToSChallenge != null) {
                UpLog.debug(LOG_TAG, "declineToSUpdate");
                pendingToSChallenge.decline();
                pendingToSChallenge = null;
            }
        }

        private boolean hasPendingToSUpdate() {
            return pendingToSChallenge != null;
        }

        /**
         * Synchronized like refresh and shouldRefresh, so those methods see the session once it is
         * set.
         */
        private synchronized void setSession(final ValvavanSession session) {
            this.session = session;
        }

        /**
         * A refresh is allowed only after setSession has run.
         */
        @Override
        public synchronized boolean shouldRefresh() {
            return session != null;
        }

        /**
         * Throttles requests: a call within 10000 ms of the last request is skipped. Example:
         * after a request at t = 50000 ms, a call at t = 54000 gives delta 4000, not above 10000,
         * so nothing is sent; a call at t = 61000 gives 11000 and sends one.
         */
        @Override
        public synchronized void refresh() {
            if (session != null) {
                long timeDelta = System.currentTimeMillis() - lastRefreshTimeMillis;
                if (timeDelta > TOKEN_REFRESH_INTERVAL_MILLIS) {
                    UpLog.debug(LOG_TAG, "Refreshing token with the server");
                    session.requestAccountTokenRefresh();
                    lastRefreshTimeMillis = System.currentTimeMillis();
                } else {
                    UpLog.debug(LOG_TAG, "Returning recently refreshed token, delta : " + timeDelta);
                }
            }
        }

        /**
         * Returns a fixed text instead of null when no token is held.
         */
        @Override
        public synchronized String getToken() {
            return (accountToken != null) ? accountToken.getAuthToken() : "no access token";
        }
    }

    /**
     * Counts tasks that entered WAITING and have not yet ended, across all queues, and reports
     * idle or busy to the idle controller after every state change. AtomicInteger keeps the count
     * consistent without a lock.
     */
    private static class SchedulerTaskObserver implements Consumer<AbstractTask.State> {

        private AtomicInteger waitingTaskCount = new AtomicInteger();

        @Override
        public void accept(AbstractTask.State state) {
            onTaskStateChanged(state);
        }

        public void onTaskStateChanged(final AbstractTask.State state) {
            final int taskCount;

            // Example: two WAITING events give 2 and busy; one SUCCEEDED gives 1, still busy; a
            // FAILED gives 0 and idle. Other states keep the count but still re-report it.
            if (state == AbstractTask.State.WAITING) {
                taskCount = waitingTaskCount.incrementAndGet();
            }
            else if (state == AbstractTask.State.FAILED || state == AbstractTask.State.SUCCEEDED) {
                taskCount = waitingTaskCount.decrementAndGet();
            }
            else {
                taskCount = waitingTaskCount.get();
            }

            // A count below zero is also reported as idle.
            if (taskCount <= 0) {
                SkydroidIdleController.getInstance().setTaskProcessorIdle();
            }
            else {
                SkydroidIdleController.getInstance().setTaskProcessorBusy();
            }
        }
    }

    /**
     * Counts pending mutation and update-payload tasks and publishes TasksBusyChangedEvent only
     * when the count moves between 0 and 1.
     */
    private static class BusyTaskObserver implements Consumer<AbstractTask.State> {
        private int pendingTaskCount;

        @Override
        public void accept(AbstractTask.State state) {
            onTaskStateChanged(state);
        }

        private void postBusyChanged(boolean busy) {
            SkydroidEventBus.getInstance().publishAsync(new TasksBusyChangedEvent(busy));
        }

        /**
         * Locked so the increment and the transition test happen together.
         */
        private synchronized void onTaskWaiting() {
            pendingTaskCount++;
            if (pendingTaskCount == 1) {
                postBusyChanged(true);
            }
        }

        /**
         * Example: with two pending tasks, the first finish leaves 1 and posts nothing; the second
         * leaves 0 and posts not busy. A count driven below zero posts nothing and is only logged.
         */
        private synchronized void onTaskFinished() {
            pendingTaskCount--;
            if (pendingTaskCount == 0) {
                postBusyChanged(false);
            }
            if (pendingTaskCount < 0) {
                UpLog.warn(LOG_TAG, "pendingTasksCounter < 0 !!!: " + pendingTaskCount);
            }
        }

        public synchronized boolean hasPendingTasks() {
            return pendingTaskCount > 0;
        }

        /**
         * States other than WAITING, FAILED and SUCCEEDED leave the count unchanged.
         */
        public void onTaskStateChanged(AbstractTask.State state) {
            if (state == AbstractTask.State.WAITING) {
                onTaskWaiting();
            }
            if (state == AbstractTask.State.FAILED || state == AbstractTask.State.SUCCEEDED) {
                onTaskFinished();
            }
        }
    }
}
