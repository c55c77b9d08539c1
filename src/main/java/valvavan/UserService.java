package valvavan;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.NativeCallback;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.processors.AsyncProcessor;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;

import valvavan.core.UpError;

/**
 * Wraps a native user service and publishes account updates both as a stream and for
 * privacy-setting requests.
 */
public class UserService {
    private static final String LOG_TAG = "UserService";

    private final CppNativePeer nativePeer;

    /** Accumulates {@link UserData} as {@link #refreshUserAccount()} is called. */
    private final FlowableProcessor<UserData> userAccountSubject;

    /**
     * {@code null} if no request in-flight; else the right return value of
     * {@link #setUserAccountPrivacySettings(boolean, boolean)}.
     */
    private FlowableProcessor<UserData> pendingPrivacyResult;

    UserService(long peer) {
        nativePeer = new CppNativePeer(peer, this);
        // Replays the latest account to each new subscriber, so one that subscribes after the
        // refresh it asked for still gets it.
        userAccountSubject = BehaviorProcessor.create();
    }

    private long getNativeHandle() {
        return nativePeer.getPointer();
    }

    /**
     * Request the user's account details and any information about the Valvavan subscription to
     * which they belong.
     * 
     * @return A stream publishing the current {@link UserData}, whenever it is updated.
     * @see #getUserAccount()
     */
    public Flowable<UserData> refreshUserAccount() {
        // The native request is sent before the stream is returned; the stream replays its latest
        // update to a caller that subscribes later.
        nRequestUserAccountRefresh(getNativeHandle(), this);
        return getUserAccountStream();
    }

    /**
     * @return A stream publishing the current {@link UserData}, whenever it is updated.
     * @note The stream will not publish any value until after {@link #refreshUserAccount()} is
     *       called at least once. But thereafter, all subsequent {@code UserData} updates will be
     *       published eventually.
     */
    private Flowable<UserData> getUserAccountStream() {
        return userAccountSubject;
    }

    /**
     * Called when the user's account details and any information about the Valvavan subscription to
     * which they belong have been updated.
     */
    @NativeCallback
    private void onUserAccountRefreshed() {
        UpLog.debug(LOG_TAG, "onUserAccountRefreshed");
        UserData userAccountInfo = getUserAccount();
        UpLog.debug(LOG_TAG, "onUserAccountRefreshed, userAccountInfo [" + userAccountInfo + "]");
        // A null account means data is not yet available; it is skipped because RxJava streams
        // cannot carry null values.
        if (userAccountInfo != null) {
            userAccountSubject.onNext(userAccountInfo);
        }
    }

    /**
     * Get the user's account details and any information about the Valvavan subscription to which
     * they belong.
     *
     * @return User account details, or {@code null} if not yet available.
     * @see #refreshUserAccount()
     */
    public UserData getUserAccount() {
        return nGetUserAccount(getNativeHandle());
    }

    /**
     * <p>
     * Request opt-in or opt-out of sharing of analytics data and participation in marketing emails.
     * 
     * <p>
     * The {@code Single} contained in the return value eventually succeeds when the privacy
     * settings have been updated or fails with an exception if the request did not succeed.
     * 
     * <p>
     * If the request succeeds, the return value contains the new {@code UserData} of the client.
     * This value will also be published by the stream returned by {@link #refreshUserAccount()}.
     * 
     * <p>
     * If a request is already in-flight, subsequent calls to this method will return a copy of
     * the {@code Single} produced by the in-flight request.
     * 
     * @param optedIntoAnalytics
     *            Set to {@code true} to opt in, {@code false} to opt out of sharing of analytics
     *            data
     * @param optedIntoMarketing
     *            Set to {@code true} to opt in, {@code false} to opt out of sharing of participate
     *            in marketing emails
     * 
     * @see #getUserAccount()
     * @see #refreshUserAccount()
     */
    public Single<UserData> setUserAccountPrivacySettings(final boolean optedIntoAnalytics,
        final boolean optedIntoMarketing) {
        UpLog.debug(LOG_TAG, "requestSetUserAccountPrivacySettings, optedIntoAnalytics ["
            + optedIntoAnalytics + "], optedIntoMarketing [" + optedIntoMarketing + "]");

        // While a request is in flight, later calls start no second native request and their
        // arguments are ignored; they share the pending result.
        FlowableProcessor<UserData> pending = pendingPrivacyResult;
        if (pending == null) {
            pending = pendingPrivacyResult = AsyncProcessor.create();

            nRequestSetUserAccountPrivacySettings(
                getNativeHandle(), optedIntoAnalytics, optedIntoMarketing, this);
        }
        // Each call wraps the same processor, which keeps the result for callers that subscribe
        // after the native callback fired.
        return Single.fromPublisher(pending);
    }

    /**
     * Assumes a request is in flight, since the pending processor is used without a null check.
     */
    @NativeCallback
    private void onSetUserAccountPrivacySetting(UpError error) {
        UpLog.debug(LOG_TAG, "onSetUserAccountPrivacySetting, error [" + error + "]");
        if (error == null) {
            UserData data = getUserAccount();
            // A successful update implies the native side now has account data.
            Preconditions.checkNotNull(data);
            // The account stream is updated before the pending request completes, so both see the
            // same data.
            userAccountSubject.onNext(data);
            pendingPrivacyResult.onNext(data);
            pendingPrivacyResult.onComplete();
        } else {
            pendingPrivacyResult.onError(error);
        }

        // Clearing the pending request only after notifying lets the next call start a fresh
        // native request.
        pendingPrivacyResult = null;
    }

    private static native void nRequestUserAccountRefresh(long serviceHandle, UserService service);

    private static native UserData nGetUserAccount(long serviceHandle);

    private static native void nRequestSetUserAccountPrivacySettings(
        long serviceHandle, boolean optedIntoAnalytics, boolean optedIntoMarketing,
        UserService service);
}
