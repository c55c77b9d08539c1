/*
 * Creates native sessions and blocks the caller until they finish signing up or signing in. Each
 * static factory builds a ValvavanSession, passes it to nCreate so native code can call its
 * @NativeCallback methods, and wraps the returned handle in sessionPeer. It then starts an
 * asynchronous native request and waits on a per-operation lock until a callback sets the matching
 * done flag or the timeout passes. Callbacks store tokens and errors in volatile fields before
 * signalling, and the waiting factory reads them afterwards. A started session also gets a system
 * object under appDataPath, which the scheduler, user service and cache flush use.
 */
package valvavan;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.NativeCallback;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import valvavan.activityfeed.ActivityContextFactory;
import valvavan.core.SessionError;
import valvavan.core.UpError;
import valvavan.tasks.TaskQueueManager;

/**
 * Represents an Valvavan session - a sign-in to the Valvavan service.
 */
public class ValvavanSession implements Closeable {

    /**
     * Creates an account with Valvavan using the provided <code>SignUpUserInfo</code>.
     *
     * @throws SessionError
     */
    public static ValvavanSession signUp(
            UpGateway upGateway,
            ClientId clientId,
            DeviceId deviceId,
            int clientFlags,
            SignUpUserInfo signUpUserInfo,
            SignInTokenListener listener) throws SessionError {

        // Only these three are checked here; a null upGateway is accepted and sent to nCreate as a
        // null endpoint and service version.
        Preconditions.checkNotNull(signUpUserInfo, "signUpUserInfo");
        Preconditions.checkNotNull(clientId, "clientId");
        Preconditions.checkNotNull(deviceId, "deviceId");

        // The Java object must exist before the native session, because nCreate receives it as the
        // target for callbacks. The listener is set before any native call so that
        // onSignUpSucceeded can see it.
        ValvavanSession valvavanSession = new ValvavanSession(upGateway);
        valvavanSession.signInTokenListener = listener;

        long handle = createNativeSession(
                upGateway,
                clientId,
                deviceId,
                clientFlags,
                valvavanSession);

        // getSessionHandle reads the pointer through this peer, so it has to be assigned before
        // any instance method that uses the handle runs.
        valvavanSession.sessionPeer = new CppNativePeer(handle, valvavanSession);

        // Only VALVAVAN sends email and names. Other providers send the provider's int value, with
        // the password argument passed as the token.
        if (signUpUserInfo.getIdentityProvider() == IdentityProvider.VALVAVAN) {
            nSignUp(handle,
                    signUpUserInfo.getEmail(),
                    signUpUserInfo.getPassword(),
                    signUpUserInfo.getFirstName(),
                    signUpUserInfo.getLastName(),
                    signUpUserInfo.getAffiliate(),
                    signUpUserInfo.getPromo());
        }
        else {
            // Sends the provider's int code, with the password argument as the token; email and
            // names are not passed on this path.
            nSignUpWithIdentity(
                    handle,
                    signUpUserInfo.getIdentityProvider().value,
                    signUpUserInfo.getPassword(),
                    signUpUserInfo.getAffiliate(),
                    signUpUserInfo.getPromo());
        }

        // Returns when onSignUpSucceeded or onSignUpFailed calls signalSignUpComplete, or after
        // 30,000 ms, which is reported as a TIMEOUT SessionError.
        try {
            valvavanSession.awaitSignUp(DEFAULT_TIMEOUT_MILLIS);
        }
        catch (TimeoutException e) {
            throw new SessionError(TAG, SessionError.ErrorCode.TIMEOUT, "timeout while signing up");
        }

        // onSignUpFailed stores signUpError before it signals, so a failure is already visible
        // once the wait returns.
        if (valvavanSession.signUpError != null) {
            throw valvavanSession.signUpError;
        }

        // The returned session has not been started: signInToken holds the token from
        // onSignUpSucceeded, while accountToken stays null, so isSignedIn returns false.
        return valvavanSession;
    }

    /**
     * Easy signin using <code>IdentityProvider</code>
     *
     * @param identifier The user's identifier, e.g. the user name.
     * @param secrets The user's secret, e.g. the password.
     * @param online True for online, false for offline.
     *
     * @throws SessionError
     */
    public static ValvavanSession signIn(
            UpGateway upGateway,
            IdentityProvider identityProvider,
            String identifier,
            String secrets,
            ClientId clientId,
            DeviceId deviceId,
            int clientFlags,
            File appDataPath,
            AccountTokenListener listener,
            TwoFactorAuthenticationListener twoFactorAuthenticationListener,
            SignInToken signInToken,
            boolean online)
            throws SessionError {

        // These checks run only when no sign-in token is given. With a token, the identity
        // provider and credentials are not needed for the request.
        if (signInToken == null) {
            Preconditions.checkNotNull(identityProvider, "identity provider");
            Preconditions.checkNotNull(identifier, "username");
            Preconditions.checkNotNull(secrets, "password");
            Preconditions.checkNotNull(clientId, "clientId");
            Preconditions.checkNotNull(deviceId, "deviceId");
            Preconditions.checkNotNull(appDataPath, "appDataPath");
        }

        // The listeners and appDataPath are stored before the native session exists, so that
        // callbacks during sign-in and the later initSystemObject can read them.
        ValvavanSession valvavanSession = new ValvavanSession(upGateway);
        valvavanSession.accountTokenListener = listener;
        valvavanSession.twoFactorAuthenticationListener = twoFactorAuthenticationListener;
        valvavanSession.appDataPath = appDataPath;

        long sessionHandle = createNativeSession(
                upGateway,
                clientId,
                deviceId,
                clientFlags,
                valvavanSession);

        valvavanSession.sessionPeer = new CppNativePeer(sessionHandle, valvavanSession);

        // A sign-in token takes precedence over identifier and secrets. The identifier is only
        // used for the VALVAVAN provider.
        if (signInToken != null) {
            // Hands the native side the token's own handle instead of credentials.
            nSignInWithToken(sessionHandle, signInToken.getNativeHandle());
        } else if (identityProvider == IdentityProvider.VALVAVAN) {
            nSignIn(sessionHandle, identifier, secrets);
        } else {
            // For providers other than VALVAVAN, only the provider's int code and the secret are
            // sent; identifier is not used.
            nSignInWithIdentity(sessionHandle, identityProvider.value, secrets);
        }

        // DEFAULT_TIMEOUT_MILLIS is 30,000 ms (30 s). With a two-factor listener it becomes
        // LONG_TIMEOUT_MILLIS, 600,000 ms (10 minutes).
        int timeout = DEFAULT_TIMEOUT_MILLIS;
        if (twoFactorAuthenticationListener != null) {
            // if 2fa required, increase timeout to handle user wait

            timeout = LONG_TIMEOUT_MILLIS;
        }

        try {
            // Ends when onSignInSucceeded or onSignInFailed signals. An interrupt is also reported
            // as a TimeoutException.
            valvavanSession.awaitSignIn(timeout);
        }
        catch (TimeoutException e) {
            throw new SessionError(TAG, SessionError.ErrorCode.TIMEOUT, "timeout while signing in");
        }

        // Set by onSignInFailed before it signals, so it is already visible here after the wait.
        if (valvavanSession.signInError != null) {

            throw valvavanSession.signInError;
        }

        // onSignInSucceeded only signals. In this class the token arrives through onTokenChanged,
        // so if no token was delivered before the signal, sign-in fails with TOKEN_PARSE_FAILURE.
        AccountToken accountToken = valvavanSession.accountToken;
        if (accountToken != null) {

            try {
                // The offline flag is set before nStart, so the session starts in the requested
                // mode; online=true gives offline=false. The system object is created only after a
                // successful start.
                nSetOffline(sessionHandle, !online);
                nStart(sessionHandle, accountToken.getNativeHandle());

                valvavanSession.initSystemObject();

            } catch (UpError e) {
                // The UpError code is narrowed to int for SessionError, and the cause's text is
                // put into the message.
                throw new SessionError(TAG, (int) e.getCode(), "unable to start session [" + e + "]");
            }
        } else {
            throw new SessionError(TAG, SessionError.ErrorCode.TOKEN_PARSE_FAILURE,
                    "no account token obtained");
        }

        // initialize services

        valvavanSession.userService = new UserService(nGetUserService(valvavanSession.systemPeer.getPointer()));

        return valvavanSession;
    }

    /**
     * Signs the user into Valvavan using the provided <code>AccountToken</code> which was
     * obtained as a result of authentication.
     *
     * @param online True for online, false for offline.
     *
     * @throws SessionError
     */
    public static ValvavanSession signInWithAccountToken(
            UpGateway upGateway,
            AccountToken accountToken,
            ClientId clientId,
            DeviceId deviceId,
            int clientFlags,
            File appDataPath,
            AccountTokenListener listener,
            boolean online)
            throws SessionError {

        // Unlike signIn, this path needs appDataPath in every case, because initSystemObject
        // resolves it.
        Preconditions.checkNotNull(accountToken, "accountToken");
        Preconditions.checkNotNull(clientId, "clientId");
        Preconditions.checkNotNull(deviceId, "deviceId");
        Preconditions.checkNotNull(appDataPath, "appDataPath");

        ValvavanSession valvavanSession = new ValvavanSession(upGateway);
        // The token is stored before starting, so isSignedIn is true at once and stop will call
        // nStop.
        valvavanSession.accountToken = accountToken;
        valvavanSession.accountTokenListener = listener;
        valvavanSession.appDataPath = appDataPath;

        long sessionHandle = createNativeSession(
                upGateway,
                clientId,
                deviceId,
                clientFlags,
                valvavanSession);

        valvavanSession.sessionPeer = new CppNativePeer(sessionHandle, valvavanSession);

        // Runs the same start sequence as signIn, but with no sign-in request and no wait, since
        // the token is already held.
        try {
            nSetOffline(sessionHandle, !online);
            nStart(sessionHandle, accountToken.getNativeHandle());

            valvavanSession.initSystemObject();

        } catch (UpError e) {
            throw new SessionError(TAG, (int) e.getCode(), "unable to start session [" + e + "]");
        }

        // initialize services

        valvavanSession.userService = new UserService(nGetUserService(valvavanSession.systemPeer.getPointer()));


        return valvavanSession;
    }

    /**
     * Requires appDataPath to be set and sessionPeer to point at a started session. systemPeer is
     * assigned only on success, and getSystemHandle, getTaskQueueManager and flushCaches read it.
     */
    private void initSystemObject() throws SessionError {
        long systemHandle;

        try {
            UpLog.logInfo("***** appDataPath: " + appDataPath.getAbsolutePath());
            // Appends a separator, so a path such as /data/app reaches native code as /data/app/.
            systemHandle = nCreateSystemObject(getSessionHandle(), appDataPath.getAbsolutePath()+"/");
        } catch (UpError e) {
            throw new SessionError(TAG, (int) e.getCode(), "unable to start session [" + e + "]");
        }

        this.systemPeer = new CppNativePeer(systemHandle, this);
    }
    /**
     * Requests verification email to be sent again.
     *
     * @throws SessionError
     */
    public static void resendConfirmationEmail(
            UpGateway upGateway, ClientId clientId, DeviceId deviceId, int clientFlags,
            SignInToken signInToken, String email, ResendConfirmationEmailCallback
            callback) throws SessionError {

        // Only clientId and deviceId are checked; the token and email are examined below.
        Preconditions.checkNotNull(clientId, "clientId");
        Preconditions.checkNotNull(deviceId, "deviceId");

        ValvavanSession valvavanSession = new ValvavanSession(upGateway);
        valvavanSession.resendConfirmationEmailCallback = callback;

        long handle = 0;

        // If the native session cannot be created, the failure goes to the callback and the method
        // returns normally instead of throwing.
        try {
            handle = createNativeSession(
                    upGateway,
                    clientId,
                    deviceId,
                    clientFlags,
                    valvavanSession);

        }
        catch (SessionError se) {
            if (callback != null) {
                callback.onFailed(se);
            }
            return;
        }

        valvavanSession.sessionPeer = new CppNativePeer(handle, valvavanSession);

        // A sign-in token is preferred over the email. The email path passes 0 as the token
        // handle, and the token path passes a null email.
        if (signInToken != null) {
            nRequestResendConfirmationEmail(handle, signInToken.getNativeHandle(), null, valvavanSession);
        }
        else
        {
            if (email != null)
            {
                // The request is asynchronous, and the result arrives later at
                // onResendConfirmationEmailSucceeded or onResendConfirmationEmailFailed on this
                // session object.
                nRequestResendConfirmationEmail(handle, 0, email, valvavanSession);
            }
            else
            {
            // With neither a token nor an email, nothing is sent, and the caller gets a
            // SessionError with code NONE instead of a callback.
            throw new SessionError(TAG, SessionError.ErrorCode.NONE, "not able to resend confirmation email");
            }
        }
    }
    /**
     * Checks for validation of the password
     */
    public static void requestPasswordValidation(
            UpGateway upGateway, ClientId clientId, DeviceId deviceId, int clientFlags,
            String email, String password, ValidationPasswordCallback callback) throws SessionError
    {
        Preconditions.checkNotNull(clientId, "clientId");
        Preconditions.checkNotNull(deviceId, "deviceId");

        // TODO: If we can't create a native session we can NOT make the request.
        // However, we don't want to throw here--the error goes through the callback
        // (a weird inversion from the static function decided by the invoker).
        // How do we pass errors? Perhaps a handle subclass that just stores any error?

        ValvavanSession valvavanSession = new ValvavanSession(upGateway);
        // Stored before the native request so that the result callbacks on this session can reach
        // it.
        valvavanSession.validationPasswordCallback = callback;

        long handle = 0;

        try {
            // A creation failure is passed to onValidationFailed and the method returns without
            // throwing.
            handle = createNativeSession(
                upGateway,
                clientId,
                deviceId,
                clientFlags,
                valvavanSession);
        }
        catch (SessionError se) {
            if (callback != null) {
                callback.onValidationFailed(se);
            }
            return;
        }

        valvavanSession.sessionPeer = new CppNativePeer(handle, valvavanSession);

        // Returns at once. The outcome arrives later at onPasswordValidationResult or
        // onPasswordValidationFailed.
        nRequestPasswordValidation(handle, email, password, valvavanSession);
    }

    /**
     * Shared by every factory. It reads the endpoint and service version from the gateway argument
     * itself, not from the session's stored default, and passes the session object so native code
     * can call back into it.
     */
    private static long createNativeSession(
            UpGateway upGateway,
            ClientId clientId,
            DeviceId deviceId,
            int clientFlags,
            ValvavanSession valvavanSession) throws SessionError {

        // Both values stay null when no gateway is given.
        String endPoint = null;
        String serviceVersion = null;
        if (upGateway != null) {
            endPoint = upGateway.getEndPoint();
            serviceVersion = upGateway.getServiceVersion();
        }

        return nCreate(
                endPoint,
                serviceVersion,
                clientId.getValue(),
                deviceId.getBytes(true),
                clientFlags,
                valvavanSession);
    }

    /**
     * Each of these callbacks does nothing when no callback object was supplied.
     */
    @NativeCallback
    private void onResendConfirmationEmailFailed(SessionError sessionError)
    {
        if (resendConfirmationEmailCallback != null) {
            resendConfirmationEmailCallback.onFailed(sessionError);
        }
    }

    @NativeCallback
    private void onResendConfirmationEmailSucceeded() {
        if (resendConfirmationEmailCallback != null) {
            resendConfirmationEmailCallback.onSucceeded();
        }
    }

    @NativeCallback
    private void onPasswordValidationFailed(SessionError sessionError)
    {
        if (validationPasswordCallback != null) {
            validationPasswordCallback.onValidationFailed(sessionError);
        }
    }

    /**
     * Converts the native code with PasswordValidationResult.fromValue before handing it to the
     * callback.
     */
    @NativeCallback
    private void onPasswordValidationResult(int nativeValidationCode)
    {
        if (validationPasswordCallback != null) {
            PasswordValidationResult pvr = PasswordValidationResult.fromValue(nativeValidationCode);
            validationPasswordCallback.onValidationResult(pvr);
        }
    }

    /**
     * Signs out and invalidates the current account token, if any.
     */
    public void signOut() throws TimeoutException {
        // Clearing the token first makes isSignedIn false at once and makes a later stop skip
        // nStop. The wait runs while this object's monitor is held, so a concurrent stop blocks
        // for up to 30 s.
        synchronized (this) {
            accountToken = null;
            nSignOut(getSessionHandle());
            awaitSignOut(DEFAULT_TIMEOUT_MILLIS);
        }
    }

    public boolean isSignedIn() {
        return (accountToken != null);
    }

    /**
     * Stops the session.
     */
    public void stop() {
        // nStop runs only while a token is held, and the token is then cleared, so a second call
        // or a call after signOut does nothing.
        synchronized (this) {
            if (accountToken != null) {

                nStop(getSessionHandle());
                accountToken = null;
            }
        }
    }

    /**
     * This session's (shared) task queue manager.
     * @return The (shared) task queue manager.
     */
    public TaskQueueManager getTaskQueueManager() {
        // Locking on sessionPeer lets concurrent callers share one manager. The scheduler is read
        // from the system object, so the session must have been started.
        synchronized (sessionPeer) {
            if (taskQueueManager == null) {
                long pointer = nGetScheduler(getSystemHandle());
                taskQueueManager = new TaskQueueManager(pointer);
            }

            return taskQueueManager;
        }
    }

    public UserService getUserService() {
        return userService;
    }


    public ActivityContextFactory getActivityContextFactory() {
        // Created lazily without a lock; getClientId may query native code on the first call.
        if (activityContextFactory == null) {
            activityContextFactory = new ActivityContextFactory(getClientId());
        }

        return activityContextFactory;
    }

    /**
     * Its methods are called from native callbacks on whatever thread delivers them, and only
     * while the listener is set.
     */
    public interface AccountTokenListener {

        /**
         * Called when the user's <code>AccountToken</code> changed, perhaps because
         * the previous account token was invalidated for some reason.
         * <code>getAccountToken</code> will return the updated token.
         *
         * @param session the <code>ValvavanSession</code> on which the token changed
         * @param accountToken the new token
         */
        void onTokenChanged(ValvavanSession session, AccountToken accountToken);

        /**
         * Receives the error from onTokenRefreshFailed; the stored token is left unchanged.
         */
        void onTokenRefreshFailed(ValvavanSession session, SessionError error);

        void onSessionStarted(ValvavanSession session);

        void onToSAcceptanceChallenge(ToSAcceptanceChallenge challenge);
    }

    /**
     * Wraps a native Terms of Service challenge handle; accept and decline forward the user's
     * answer to native code.
     */
    public static final class ToSAcceptanceChallenge {

        private ToSAcceptanceChallenge(long nativeHandle) {
            // The peer is tied to this wrapper object, and later calls read the handle back
            // through it.
            nativePeer = new CppNativePeer(nativeHandle, this);
        }

        private long getNativeHandle() {
            return nativePeer.getPointer();
        }

        private final CppNativePeer nativePeer;

        /**
         * Sends acceptance through the wrapped native challenge handle.
         */
        public void accept() {
            nAccept(getNativeHandle());
        }

        /**
         * Sends refusal through the same wrapped handle.
         */
        public void decline() {
            nDecline(getNativeHandle());
        }

        private static native void nAccept(long challengeHandle);

        private static native void nDecline(long challengeHandle);
    }

    /**
     * Receives the asynchronous result of resendConfirmationEmail, or a failure to create the
     * native session.
     */
    public interface ResendConfirmationEmailCallback {
        void onSucceeded();
        void onFailed(SessionError sessionError);
    }

    /**
     * Receives either a mapped validation result or a SessionError.
     */
    public interface ValidationPasswordCallback {
        void onValidationResult(PasswordValidationResult passwordValidationResult);
        void onValidationFailed(SessionError sessionError);
    }

    public interface SignInTokenListener {
        /**
         * Called from onSignUpSucceeded before signUp stops waiting.
         */
        void onSignInTokenReceived(ValvavanSession session, SignInToken signInToken);
    }

    /**
     * Passed as the source tag of every SessionError built here.
     */
    private static final String TAG = "SessionAPI";

    // data members

    private final Object signInLock = new Object();
    /**
     * Each wait has its own lock and done flag. The flags are only ever set, never cleared, so
     * once signalled a later wait on the same lock returns at once.
     */
    private final Object signUpLock = new Object();

    private boolean signInDone = false;
    private boolean signUpDone = false;

    /**
     * Volatile because native callback threads write these fields and the waiting caller or other
     * threads read them.
     */
    private volatile AccountToken accountToken;
    private volatile SignInToken signInToken;
    private volatile SessionError signInError;
    private volatile SessionError signUpError;
    /**
     * These four are filled lazily by their getters from the native session.
     */
    private ClientId clientId;
    private DeviceId deviceId;
    private UserId userId;
    private InstanceId instanceId;
    // These listeners may be called asynchronously - they must be volatile or unsafely published.
    private volatile SignInTokenListener signInTokenListener;
    private volatile AccountTokenListener accountTokenListener;
    private volatile SignOutListener signOutListener;
    /**
     * Unlike the listeners, these are not volatile; they are assigned before the native request
     * that leads to their use.
     */
    private ResendConfirmationEmailCallback resendConfirmationEmailCallback;
    private ValidationPasswordCallback validationPasswordCallback;

    /**
     * sessionPeer is set right after nCreate, and systemPeer only after initSystemObject succeeds.
     */
    private CppNativePeer sessionPeer;
    private CppNativePeer systemPeer;
    private TaskQueueManager taskQueueManager;
    private ActivityContextFactory activityContextFactory;
    private UserService userService;
    private UpGateway gateway;
	private File appDataPath;

    private Object signOutLock = new Object();
    private boolean signOutDone = false;

	private volatile TwoFactorAuthenticationListener twoFactorAuthenticationListener;

	private ValvavanSession(UpGateway gateway) {
        // A null gateway is replaced with UpGateway.PRODUCTION for the stored field.
        this.gateway = gateway == null ? UpGateway.PRODUCTION : gateway;
    }

    private static native long nCreate(
            String endPoint, String serviceVersion, int clientId, byte[] deviceId, int clientFlags,
            ValvavanSession session);

    private static native long nCreateSystemObject(long nSession, String appDataPath) throws UpError;

    private static native void nSignIn(long nSession, String email, String password);

    private static native void nSignInWithIdentity(long nSession, int identityProvider, String token);

    private static native void nSignInWithToken(long nSession, long nAccountToken);

    private static native void nSignUp(long nSession, String email, String password, String firstName, String lastName,
                                       String affiliateCode, String promoCode);

    private static native void nSignUpWithIdentity(long nSession, int identityProvider, String token,
                                                   String affiliateCode, String promoCode);

    /**
     * Throws UpError when the session cannot be started; callers turn this into a SessionError.
     */
    private static native void nStart(long nSession, long nAccountToken) throws UpError;

    private static native void nStop(long nSession);

    private static native void nSignOut(long nSession);

    private static native int nGetClientId(long nSession);

    private static native byte[] nGetDeviceId(long nSession);

    private static native long nGetUserId(long nSession);

    private static native int nGetInstanceId(long nSession);

    private static native long nGetScheduler(long sessionHandle);

    private static native void nSetOffline(long nSession, boolean offline);

    private static native void nSetFcmRegistrationId(long nSession, String fcmRegistrationId);

    private static native void nRequestAccountTokenRefresh(long nSession);

    private static native void nFlushCaches(long systemHandle);

    /**
     * Valid only after a factory has assigned sessionPeer.
     */
    public long getSessionHandle() {
        return sessionPeer.getPointer();
    }

    /**
     * Valid only after initSystemObject has run, that is, after a successful start.
     */
    public long getSystemHandle() {
        return systemPeer.getPointer();
    }

    /**
     * The flag is set under the lock before notifyAll, so a waiter that reaches the check later
     * sees it and does not block.
     */
    private void signalSignInComplete() {
        synchronized(signInLock) {
            this.signInDone = true;
            this.signInLock.notifyAll();
        }
    }

    private void signalSignUpComplete() {
        synchronized(signUpLock) {
            this.signUpDone = true;
            this.signUpLock.notifyAll();
        }
    }
    /**
     * 30,000 ms is 30 seconds and 600,000 ms is 10 minutes.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30_000;
    private static final int LONG_TIMEOUT_MILLIS = 600_000;
    /**
     * Waits once, for up to timeoutMillis, then checks elapsed time in ms as (now - start) /
     * 1,000,000. Example with a 30,000 ms timeout: a signal after 1,200 ms gives 1,200 < 30,000,
     * so it returns; a wake-up at 30,004 ms throws. An interrupt restores the thread's flag and is
     * reported as a timeout.
     */
    private void awaitSignIn(int timeoutMillis) throws TimeoutException {
        long start = System.nanoTime();
        synchronized (signInLock) {
            if (!signInDone) {
                try {
                    signInLock.wait(timeoutMillis);
                    if (timeoutMillis <= (System.nanoTime() - start) / (1000 * 1000)) {
                        throw new TimeoutException();
                    }
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    throw new TimeoutException();
                }
            }
        }
    }
    /**
     * Same single wait and elapsed-time check as awaitSignIn, applied to the sign-up lock and
     * flag.
     */
    private void awaitSignUp(int timeoutMillis) throws TimeoutException {
        long start = System.nanoTime();
        synchronized (signUpLock) {
            if (!signUpDone) {
                try {
                    signUpLock.wait(timeoutMillis);
                    if (timeoutMillis <= (System.nanoTime() - start) / (1000 * 1000)) {
                        throw new TimeoutException();
                    }
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    throw new TimeoutException();
                }
            }
        }
    }

    private void signalSignOutComplete() {
        synchronized(signOutLock) {
            this.signOutDone = true;
            this.signOutLock.notifyAll();
        }
    }
    /**
     * Same wait pattern as the others. If interrupted, it restores the flag and returns without
     * throwing.
     */
    private void awaitSignOut(int timeoutMillis) throws TimeoutException {
        long start = System.nanoTime();
        synchronized (signOutLock) {
            if (!signOutDone) {
                try {
                    signOutLock.wait(timeoutMillis);
                    if (timeoutMillis <= (System.nanoTime() - start) / (1000 * 1000)) {
                        throw new TimeoutException();
                    }
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the session only stops it; it does not sign out.
        stop();
    }

    public void setSignOutListener(SignOutListener listener) {
        this.signOutListener = listener;
    }

    /**
     * Stops receiving updates regarding your login token.
     */
    public void clearAccountTokenListener() {
        this.accountTokenListener = null;
    }

    /**
     * Notifies the listener before signalling, so the listener has run by the time signUp returns;
     * the listener runs on the callback thread.
     */
    @NativeCallback
    private void onSignUpSucceeded(long nSignInToken) {
        signInToken = SignInToken.fromNative(nSignInToken);

        // Reads the volatile field once, so the null check and the call use the same listener.
        SignInTokenListener listener = signInTokenListener;
        if (listener != null) {
            listener.onSignInTokenReceived(this, signInToken);
        }

        signalSignUpComplete();
    }

    @NativeCallback
    private void onSignUpFailed(SessionError error) {
        // Stored before the signal, so awaitSignUp's caller sees it.
        signUpError = error;
        signalSignUpComplete();
    }

    @NativeCallback
    private void onSignInSucceeded()
    {
        // Only wakes awaitSignIn; the account token is expected to arrive separately through
        // onTokenChanged.
        signalSignInComplete();
    }

    @NativeCallback
    private void onSignInFailed(SessionError error) {
        // Stored before the signal, so signIn can throw it once the wait ends.
        signInError = error;
        signalSignInComplete();
    }

    @NativeCallback
    private void onSignOutBegan()
    {
        SignOutListener listener = signOutListener;
        if (listener != null) {
            listener.onSignOutBegan(this);
        }
    }

    @NativeCallback
    private void onSignOutEnded()
    {
        // Notifies the listener before signalling, so signOut returns only after onSignOutEnded
        // has run.
        SignOutListener listener = signOutListener;
        if (listener != null) {
            listener.onSignOutEnded(this);
        }

        signalSignOutComplete();
    }

    @NativeCallback
    private void onTokenChanged(long nRefreshedAccountToken) {
        // Replaces the stored token, which is also how signIn gets its token before starting the
        // session.
        accountToken = AccountToken.fromNative(nRefreshedAccountToken);

        // callback only if listener previously set

        AccountTokenListener listener = accountTokenListener;
        if (listener != null) {
            listener.onTokenChanged(this, accountToken);
        }
    }

    @NativeCallback
    private void onTokenRefreshFailed(SessionError error) {
        // callback only if listener previously set

        AccountTokenListener listener = accountTokenListener;
        if (listener != null) {
            listener.onTokenRefreshFailed(this, error);
        }
    }

    @NativeCallback
    private void onSessionStarted() {
        // callback only if listener previously set

        AccountTokenListener listener = accountTokenListener;
        if (listener != null) {
            listener.onSessionStarted(this);
        }
    }

    @NativeCallback
    private void onTwoFactorChallenge(int nativeMethod, int nativeReason, long challengeHandle) {
        // fromValue is a map lookup, so a code outside 1 to 4 gives null.
        final TwoFactorAuthChallengeMethod method = TwoFactorAuthChallengeMethod.fromValue(nativeMethod);
        final TwoFactorAuthChallengeReason reason = TwoFactorAuthChallengeReason.fromValue(nativeReason);
        final TwoFactorAuthChallenge challenge = new TwoFactorAuthChallenge(challengeHandle);

        // the listener is notified on a separate thread
        if (twoFactorAuthenticationListener != null) {
            // The listener runs on a new thread, so this native callback returns at once while the
            // listener waits for the user's response.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    twoFactorAuthenticationListener.onChallenge(method, reason, challenge);
                }
            }).start();
        }
    }

    @NativeCallback
    private void onTwoFactorFailure(final SessionError error, long failureHandle) {
        // The failure handle is wrapped before the thread starts; the error and the wrapper are
        // final so the Runnable can capture them.
        final TwoFactorAuthFailure failure = new TwoFactorAuthFailure(failureHandle);

        // the listener is notified on a separate thread
        if (twoFactorAuthenticationListener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    twoFactorAuthenticationListener.onFailure(error, failure);
                }
            }).start();
        }
    }

    @NativeCallback
    private void onToSAcceptanceChallenge(long challengeHandle) {
        // Unlike the two-factor callbacks, this one calls the listener synchronously on the
        // callback thread.
        ToSAcceptanceChallenge challenge = new ToSAcceptanceChallenge(challengeHandle);

        if (accountTokenListener != null) {
            accountTokenListener.onToSAcceptanceChallenge(challenge);
        }
    }

    public interface SignOutListener {
        void onSignOutBegan(ValvavanSession session);
        void onSignOutEnded(ValvavanSession session);
    }

    public String getAccountTokenString() throws SessionError
    {
        // Reads the volatile token once; after stop or signOut it is null and a "session closed"
        // SessionError is thrown.
        AccountToken token = this.accountToken;

        if (token == null) {
            throw new SessionError(TAG, SessionError.ErrorCode.NONE, "session closed");
        }

        return token.getAuthToken();
    }

    public String getAccountTokenSecret() throws SessionError {
        // Same snapshot and null rule, but returns the refresh token.
        AccountToken token = this.accountToken;

        if (token == null) {
            throw new SessionError(TAG, SessionError.ErrorCode.NONE, "session closed");
        }

        return token.getRefreshToken();
    }

    /**
     * Returns the most up to date <code>AccountToken</code>.
     *
     * @return updated <code>AccountToken</code>
     */
    public AccountToken getAccountToken() {
        return this.accountToken;
    }

    public ClientId getClientId() {
        // Each of these getters queries native code on its first call and caches the result; all
        // of them need sessionPeer.
        if (clientId == null) {
            int rawClientId = nGetClientId(getSessionHandle());
            clientId = ClientId.fromInt(rawClientId);
        }

        return clientId;
    }

    public DeviceId getDeviceId() {
        if (deviceId == null) {
            deviceId = DeviceId.fromBytes(nGetDeviceId(getSessionHandle()), false);
        }

        return deviceId;
    }

    public UserId getUserId()
    {
        if (userId == null) {
            long rawUserId = nGetUserId(getSessionHandle());
            userId = UserId.fromLong(rawUserId);
        }

        return userId;
    }

    public InstanceId getInstanceId() {
        if (instanceId == null) {
            int rawInstanceId = nGetInstanceId(getSessionHandle());
            instanceId = InstanceId.fromInt(rawInstanceId);
        }

        return instanceId;
    }

    public void setOffline(boolean offline) {
        nSetOffline(getSessionHandle(), offline);
    }

    /**
     * @param fcmRegistrationId FCM registration ID; ignored when null
     */
    public void setFcmRegistrationId(String fcmRegistrationId) {
        // A null ID skips the native call entirely.
        if (fcmRegistrationId != null) {
            nSetFcmRegistrationId(getSessionHandle(), fcmRegistrationId);
        }
    }

    public void requestAccountTokenRefresh() {
        // The outcome arrives through onTokenChanged or onTokenRefreshFailed.
        nRequestAccountTokenRefresh(getSessionHandle());
    }

    public void flushCaches() {
        // Uses the system handle, so it needs a started session.
        nFlushCaches(getSystemHandle());
    }

    private static native void nRequestPasswordValidation(
            long sessionHandle, String email, String password, ValvavanSession session);

    private static native void nRequestResendConfirmationEmail(
            long sessionHandle, long nSignInToken, String email, ValvavanSession session);

    private static native long nGetUserService(long systemHandle);

    /**
     * Wraps a native two-factor challenge handle passed to
     * TwoFactorAuthenticationListener.onChallenge; every method forwards to that handle.
     */
    public static final class TwoFactorAuthChallenge {

        private final CppNativePeer nativePeer;

        private TwoFactorAuthChallenge(long nativeHandle) {
            nativePeer = new CppNativePeer(nativeHandle, this);
        }

        private long getNativeHandle() {
            return nativePeer.getPointer();
        }

        public void cancel() {

            nCancel(getNativeHandle());
        }

        public void continueWithResponse(String response) {
            // A null response or disable code fails the check before any native call.
            Preconditions.checkNotNull(response, "response");

            nContinueWithReponse(getNativeHandle(), response);
        }

        public void disable(String disableCode) {
            Preconditions.checkNotNull(disableCode, "disableCode");

            nDisable(getNativeHandle(), disableCode);
        }

        public void requestNewChallenge() {

            nRequestNewChallenge(getNativeHandle());
        }

        private static native void nCancel(long challengeHandle);

        private static native void nContinueWithReponse(long challengeHandle, String response);

        private static native void nDisable(long challengeHandle, String disableCode);

        private static native void nRequestNewChallenge(long challengeHandle);
    }

    public enum TwoFactorAuthChallengeMethod {
        OTHER (1),
        PHONE (2),
        APP (3),
        EMAIL (4);

        private final int value;


        /**
         * Declared before the static block, so it is already created when that block fills it,
         * which happens after the enum constants exist.
         */
        private static final Map<Integer, TwoFactorAuthChallengeMethod> enumMap = new HashMap<>();

        static {
            for (TwoFactorAuthChallengeMethod method : TwoFactorAuthChallengeMethod.values()) {
                enumMap.put(method.value, method);
            }
        }

        TwoFactorAuthChallengeMethod(int value) {

            this.value = value;
        }

        /**
         * Example: 3 gives APP, while 5 has no entry and gives null.
         */
        static TwoFactorAuthChallengeMethod fromValue(int value) {
            return enumMap.get(value);
        }

        int getValue() {
            return this.value;
        }
    }

    public enum TwoFactorAuthChallengeReason {
        OTHER (1),
        USER_SETTING(2),
        ACCOUNT_LOCKED(3),
        NEW_DEVICE(4);

        private final int value;


        private static final Map<Integer, TwoFactorAuthChallengeReason> enumMap = new HashMap<>();

        static {
            for (TwoFactorAuthChallengeReason reason : TwoFactorAuthChallengeReason.values()) {
                enumMap.put(reason.value, reason);
            }
        }

        TwoFactorAuthChallengeReason(int value) {

            this.value = value;
        }

        /**
         * Example: 4 gives NEW_DEVICE, while 0 gives null.
         */
        static TwoFactorAuthChallengeReason fromValue(int value) {
            return enumMap.get(value);
        }

        int getValue() {
            return this.value;
        }
    }

    /**
     * Wraps the native handle of a failed two-factor attempt; the listener picks one of the three
     * forwarded actions.
     */
    public static final class TwoFactorAuthFailure {
        private final CppNativePeer nativePeer;

        private TwoFactorAuthFailure(long nativeHandle) {
            nativePeer = new CppNativePeer(nativeHandle, this);
        }

        private long getNativeHandle() {
            return nativePeer.getPointer();
        }

        public void cancel() {
            nCancel(getNativeHandle());
        }

        public void continueWithExistingChallenge() {
            nContinueWithExistingChallenge(getNativeHandle());
        }

        public void requestNewChallenge() {
            nRequestNewChallenge(getNativeHandle());
        }

        private static native void nCancel(long failureHandle);

        private static native void nContinueWithExistingChallenge(long failureHandle);

        private static native void nRequestNewChallenge(long failureHandle);

    }

    /**
     * Both methods are called on a newly started thread, not on the native callback thread.
     */
    public interface TwoFactorAuthenticationListener {
        void onChallenge(
                TwoFactorAuthChallengeMethod method,
                TwoFactorAuthChallengeReason reason,
                TwoFactorAuthChallenge challenge);
        void onFailure(SessionError error, TwoFactorAuthFailure failure);
    }

    /**
     * The private value is the int code sent to native sign-up and sign-in for providers other
     * than VALVAVAN; the outer class reads it directly.
     */
    public enum IdentityProvider {

        UNKNOWN(0),
        VALVAVAN(1),
        GOOGLE(2),
        FACEBOOK(3);

        private IdentityProvider(int value) {
            this.value = value;
        }

        private final int value;
    }

    public enum PasswordValidationResult {
        ACCEPTED(0),
        REJECTED_TOO_SHORT(1),// too short
        REJECTED_TOO_LONG(2),// too long
        REJECTED_ALL_DIGITS(3),// all digits
        REJECTED_BLACKLISTED(4);// on a list of known bad password patterns

        private final int value;

        PasswordValidationResult(int val) {
            value = val;
        }

        private int getValue() {
            return value;
        }

        /**
         * Searches the members in order. A code that matches none returns ACCEPTED: for example 3
         * gives REJECTED_ALL_DIGITS, and 7 gives ACCEPTED.
         */
        public static PasswordValidationResult fromValue(int nativeValidationCode)
        {
            PasswordValidationResult result = ACCEPTED;

            for (PasswordValidationResult member : PasswordValidationResult.values()) {
                if (member.getValue() == nativeValidationCode) {
                    result = member;
                    break;
                }
            }

            return result;
        }
    }
}
