/*
 * Wraps a remote document service for one signed-in user: it is built by the password login or
 * from a live session and holds the gateway, the user, client and device ids, the refresh token,
 * the access-token provider, one OkHttpClient and an offline detector. The request methods return
 * GenericBuilder or UpRequest objects for the users, contents, previews, logs, query and token
 * endpoints, and the open methods add a token provider, build with the detector and open the
 * response stream. The detector makes requests wait while the instance is set offline and reports
 * busy and idle to an optional listener. listViews must run before getHomeView or getViewId return
 * a view, and close shuts down the shared HTTP client.
 */
package com.valvavan.unhapi.upfs;

import static com.valvavan.util.Preconditions.checkNotNull;
import static valvavan.unhapi.UpxView.Type.ARCHIVE;
import static valvavan.unhapi.UpxView.Type.HOME;
import static valvavan.unhapi.UpxView.Type.PERSONAL;
import static valvavan.unhapi.UpxView.Type.PUBLIC;
import static valvavan.unhapi.UpxView.Type.SHARED;

import android.os.Build;

import com.valvavan.unhapi.UpxViewAccessor;
import com.valvavan.unhapi.network.Tls12SocketFactory;
import com.valvavan.unhapi.network.UpRequest;
import com.valvavan.unhapi.network.UpRequest.AccessTokenProvider;
import com.valvavan.unhapi.network.UpRequest.GenericBuilder;
import com.valvavan.unhapi.network.UpRequest.OfflineDetector;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valvavan.ClientId;
import valvavan.DeviceId;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.UserId;
import valvavan.core.SessionError;
import valvavan.core.UpException;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.unhapi.UpUser;
import valvavan.unhapi.UpxView;
import valvavan.unhapi.UpxView.Type;
import valvavan.views.ViewId;

public final class UpFs {
    private static final String LOG_TAG = "UpFs";

    public static String appId = "YOUR_APP_ID";

    /**
     * JSON keys read by getUser; each one is optional in the response, and an absent key leaves
     * the matching UpUser field null.
     */
    private static final String FIRST_NAME_KEY = "first_name";
    private static final String LAST_NAME_KEY = "last_name";
    private static final String EMAILS_KEY = "emails";
    private static final String REFERRER_ID_KEY = "referrer_id";

    /**
     * Device id used by the two-argument login; it is public and not final, so assigning it
     * changes every later call of that overload.
     */
    public static DeviceId DEFAULT_DEVICE_ID =
            DeviceId.fromString("f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0");

    /**
     * Client id used by the two-argument login; like the device id above it is mutable and read on
     * each call.
     */
    public static ClientId DEFAULT_CLIENT_ID = ClientId.fromInt(2002);

    /**
     * Monitors how busy {@link UpFs} is.
     */
    public interface UpFsBusyListener {
        /**
         * Called from UpFsOfflineDetector.onStart on every request start, not only the first, so
         * several onBusy calls can arrive in a row.
         */
        void onBusy();

        /**
         * Called from UpFsOfflineDetector.onIdle only when the busy count has dropped to zero or
         * below, so overlapping requests give one onIdle after the last one ends.
         */
        void onIdle();
    }

    /**
     * Tracks how busy the {@link UpFs} object is and notifies the listener using {@link
     * UpFsBusyListener#onBusy()} and {@link UpFsBusyListener#onIdle()}.  A user can also put the
     * instance into online/offline state using {@link UpFsOfflineDetector#setOffline(boolean)}
     * method.
     */
    private static final class UpFsOfflineDetector implements OfflineDetector {
        /**
         * The flag is also the monitor that waiting requests block on and that setOffline
         * notifies, so both sides must synchronize on this same object.
         */
        private final AtomicBoolean offline = new AtomicBoolean(false);

        /**
         * May be null; then onStart and onIdle do nothing and busyCount never changes.
         */
        private final UpFsBusyListener listener;

        /**
         * Guarded by the listener's monitor, not by this detector, so the count and the listener
         * calls change together.
         */
        private int busyCount = 0;

        private UpFsOfflineDetector(UpFsBusyListener listener) {
            this.listener = listener;
        }

        /**
         * Runs before each request. With a Long.MAX_VALUE timeout, a waiting call proceeds only
         * once setOffline(false) has run, or on an interrupt.
         */
        @Override
        public void onBeforeCall() {
            // Waits for the offline state to be reset.
            waitWhileOffline(Long.MAX_VALUE);
        }

        /**
         * Returns at once when online. When offline it waits on the monitor, re-checking the flag
         * under the lock after each wake-up, until setOffline(false) or an interrupt.
         */
        private void waitWhileOffline(long timeoutMillis) {
            // Unlocked fast path: when online, requests pass without taking the lock.
            if (offline.get()) {
                synchronized (offline) {
                    try {
                        // Re-checking the flag under the lock means a setOffline(false) that ran
                        // between the fast-path read and taking the lock is not missed, since it
                        // flips the flag before notifying under the same lock.
                        while (offline.get()) {
                            UpLog.debug(LOG_TAG, "waitUntilOnline: waiting until online");
                            // The loop covers spurious wake-ups and timeout expiry: the call waits
                            // again as long as the flag is still true.
                            offline.wait(timeoutMillis);
                        }
                    } catch (InterruptedException e) {
                        // ok, fine, we may have not waited the full time
                        Thread.currentThread().interrupt();
                    }
                    // Reached after the flag goes false or after an interrupt; after an interrupt
                    // the request goes ahead even if still offline, with the thread's interrupt
                    // status set again for the caller.
                    UpLog.debug(LOG_TAG, "waitUntilOnline: done with waiting");
                }
            }
        }

        void setOffline(boolean offline) {
            // getAndSet returns the old value, so changed is true only on a real switch; for
            // example true to false gives changed true, and false to false gives false.
            boolean changed = this.offline.getAndSet(offline) != offline;

            // Only the switch to online notifies, because waiters wait for nothing else; going
            // offline needs no wake-up.
            if (changed && !offline) {
                // notifyAll requires holding the flag's monitor, which is the same one
                // waitWhileOffline waits on.
                synchronized (this.offline) {
                    this.offline.notifyAll();
                }
            }
        }

        @Override
        public void onStart() {
            if (listener != null) {
                synchronized (listener) {
                    // Incremented on each start; onIdle decrements it under the same lock.
                    ++busyCount;
                    listener.onBusy();
                }
            }
        }

        @Override
        public void onIdle() {
            if (listener != null) {
                synchronized (listener) {
                    --busyCount;
                    // Uses <= rather than == so the listener still gets onIdle if the count has
                    // gone below zero.
                    if (busyCount <= 0) {
                        listener.onIdle();
                    }
                }
            }
        }
    }

    /**
     * Never null after construction: the constructor substitutes UpGateway.PRODUCTION for a null
     * gateway.
     */
    private UpGateway gateway;
    private final UserId userId;
    private final ClientId clientId;
    private final DeviceId deviceId;
    private final UpRequest.AccessTokenProvider accessTokenProvider;
    private final UpFsOfflineDetector offlineDetector;

    /**
     * Set only by listViews from the view flagged is_home; null until then.
     */
    private UpxView homeView;
    private String refreshToken;
    /**
     * Shared by every instance request builder; the static loginRequest does not use it.
     */
    private final OkHttpClient httpClient;

    /**
     * The value string is sent as the type query parameter by videoRequest.
     */
    public enum VideoStreamingMode {
        HLS("hls"),
        PAYLOAD("payload");

        private final String value;

        VideoStreamingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * gateway and upFsBusyListener may be null; every other argument is checked for null and
     * rejected.
     */
    private UpFs(
            UpGateway gateway,
            UserId userId,
            ClientId clientId,
            DeviceId deviceId,
            String refreshToken,
            UpRequest.AccessTokenProvider accessTokenProvider,
            UpFsBusyListener upFsBusyListener) {

        checkNotNull(userId, "userId");
        checkNotNull(clientId, "clientId");
        checkNotNull(deviceId, "deviceId");
        checkNotNull(refreshToken, "refreshToken");
        checkNotNull(accessTokenProvider, "accessTokenProvider");

        this.gateway = gateway == null ? UpGateway.PRODUCTION : gateway;
        this.userId = userId;
        this.accessTokenProvider = accessTokenProvider;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.refreshToken = refreshToken;

        // For Android < 5 (Jelly Bean, KitKat), TLS 1.2 has to be enabled explicitly
        boolean needTLS1_2Support = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // Redirects, including between HTTP and HTTPS, are turned off; the Stetho helper only logs
        // and returns the same builder.
        OkHttpClient.Builder bldr =
                StethoHelper.disableStetho(new OkHttpClient.Builder())
                        .followRedirects(false)
                        .followSslRedirects(false);

        // On these older devices the client gets a single ConnectionSpec based on MODERN_TLS but
        // limited to the protocols and cipher suites listed by Tls12SocketFactory, replacing the
        // builder's default spec list.
        if (needTLS1_2Support) {
            String[] protocols = Tls12SocketFactory.GetProtocols();
            TlsVersion[] tlsVersions = new TlsVersion[protocols.length];
            for (int i = 0; i < protocols.length; i++) {
                // Converts each Java protocol name into OkHttp's TlsVersion, keeping the array
                // order.
                tlsVersions[i] = TlsVersion.forJavaName(protocols[i]);
            }

            String[] cipherList = Tls12SocketFactory.GetCipherList();
            CipherSuite[] cipherSuites = new CipherSuite[cipherList.length];
            for (int i = 0; i < cipherList.length; i++) {
                // Converts each Java cipher name into an OkHttp CipherSuite, keeping the array
                // order.
                cipherSuites[i] = CipherSuite.forJavaName(cipherList[i]);
            }

            ConnectionSpec spec1 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(tlsVersions)
                            .cipherSuites(cipherSuites)
                            .build();

            List<ConnectionSpec> specs =
                    Collections.singletonList(spec1);

            bldr.connectionSpecs(specs);
        }

        // Only the older devices get the Tls12SocketFactory wrapper, built over a default-trust
        // SSL factory because null is passed for the TrustManagerFactory.
        httpClient =
                (needTLS1_2Support ? bldr.sslSocketFactory(createTls12SocketFactory(null)) : bldr)
                        .build();

        // Built last; a null listener turns busy tracking off, and offline waiting still works.
        offlineDetector = new UpFsOfflineDetector(upFsBusyListener);
    }

    public UpGateway getGateway() {
        return gateway;
    }

    public String getAccessToken() {
        // Asks the provider on every call, so the result follows whatever token the provider
        // currently holds.
        return accessTokenProvider.getToken();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public UserId getUserId() {
        return userId;
    }

    /**
     * Retrieves home view if {@link UpFs#listViews()} has been called prior to the call, otherwise
     * it just returns null.
     *
     * @return the view object that represents the user's home view.
     */
    public UpxView getHomeView() {
        return homeView;
    }

    public ViewId getViewId() {
        // Requires a prior listViews that found a view flagged is_home; otherwise homeView is null
        // and this call throws NullPointerException.
        return homeView.getViewId();
    }

    public AccessTokenProvider getAccessTokenProvider() {
        return accessTokenProvider;
    }

    public void setOffline(boolean offline) {
        UpLog.debug(LOG_TAG, "Setting UpFs to offline: " + offline);
        // Switching back to online wakes every request waiting in onBeforeCall.
        offlineDetector.setOffline(offline);
    }

    public OfflineDetector getOfflineDetector() {
        return offlineDetector;
    }

    /**
     * Obtains UpFs object for the given user using public API.
     */
    public static UpFs login(
            UpGateway gateway, String username, String password, ClientId clientId, DeviceId deviceId)
            throws UpException {

        checkNotNull(username, "username");
        checkNotNull(password, "password");
        checkNotNull(clientId, "clientId");
        checkNotNull(deviceId, "deviceId");

        try {
            // The login call runs with no offline detector, so it neither waits for online nor
            // counts as busy.
            JSONObject json = loginRequest(gateway, username, password, clientId, deviceId).readJson();

            // Each of the three keys is required; getString throws JSONException for a missing
            // one, and that is rethrown as UpException below.
            String accessToken = json.getString("access_token");
            String userId = json.getString("user_id");
            String refreshToken = json.getString("refresh_token");

            return new UpFs(
                    gateway,
                    UserId.parseStringId(userId),
                    clientId,
                    deviceId,
                    refreshToken,
                    new AccessTokenProvider() {
                        @Override
                        public String getToken() {
                            // Returns the token captured from the login response for the whole
                            // life of this instance.
                            return accessToken;
                        }

                        @Override
                        public void refresh() {
                            // Not needed
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public boolean shouldRefresh() {
                            // Returning false tells callers that refresh should not be requested.
                            return false;
                        }
                    },
                    null);
        } catch (IOException | JSONException e) {
            throw new UpException(e);
        }
    }

    /**
     * Obtains UpFs object for the given user using public API. Uses default client id and device id.
     */
    public static UpFs login(String username, String password) throws UpException {
        // A null gateway makes loginRequest and the constructor use UpGateway.PRODUCTION.
        return login(null, username, password, DEFAULT_CLIENT_ID, DEFAULT_DEVICE_ID);
    }

    /**
     * Creates an instance of {@link UpFs} from a live valvavan session.
     *
     * @param valvavanSession live valvavan session instance.
     * @param gateway        the {@link UpGateway}
     * @param accessTokenProvider the provider for up to date access token
     * @return New UpFs instance.
     */
    public static UpFs fromSession(ValvavanSession valvavanSession,
                                   UpGateway gateway,
                                   AccessTokenProvider accessTokenProvider,
                                   UpFsBusyListener upFsBusyListener) {
        checkNotNull(valvavanSession, "valvavanSession");
        checkNotNull(accessTokenProvider, "accessTokenProvider");

        // The session's user id is converted through its hex string into this package's UserId
        // type.
        UserId userId = UserId.fromString(valvavanSession.getUserId().getHexString());
        DeviceId deviceId = valvavanSession.getDeviceId();
        ClientId clientId = valvavanSession.getClientId();

        String refreshToken = null;
        try {
            // A SessionError becomes an unchecked IllegalStateException, so callers of fromSession
            // do not have to handle SessionError.
            refreshToken = valvavanSession.getAccountTokenSecret();
        } catch (SessionError sessionError) {
            throw new IllegalStateException("Session did not provide account token secret", sessionError);
        }

        UpFs fs =
                new UpFs(
                        gateway,
                        userId,
                        clientId,
                        deviceId,
                        refreshToken,
                        accessTokenProvider,
                        upFsBusyListener);

        valvavanSession.getDeviceId();

        return fs;
    }

    /**
     * Requests an access token that's going to be linked to the given doc.
     *
     * @param viewId id of the document's view
     * @param docId  document id
     * @return access token string
     * @throws java.io.IOException
     */
    public String requestDocumentToken(ViewId viewId, DocumentId docId, BranchId branchId)
            throws IOException {
        // Exchanges the stored refresh token for a token scoped to one document, branch and view.
        checkNotNull(viewId, "viewId");
        checkNotNull(docId, "docId");
        checkNotNull(branchId, "branchId");

        JSONObject json =
                documentTokenRequest(viewId, docId, branchId, clientId, deviceId, getRefreshToken())
                        .readJson();

        try {
            // A response without access_token is reported as IOException, the same type as network
            // failures from readJson.
            return json.getString("access_token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public Collection<UpxView> listViews() throws UpException {
        try {
            List<UpxView> views = new ArrayList<>();
            // Asks for the signed-in user's own record with no view_id parameter; the views array
            // of that record is read below.
            String userId = getUserId().toStringId();

            UpRequest req = userRequest(userId, null);
            JSONObject userJson =
                    req.readJson();

            JSONArray viewsArray = userJson.getJSONArray("views");

            for (int viewIdx = 0; viewIdx < viewsArray.length(); ++viewIdx) {
                JSONObject viewJson = viewsArray.getJSONObject(viewIdx);

                String idStr = viewJson.getString("id");
                String nameStr = viewJson.getString("name");
                // An empty name is stored as null, so callers see null rather than "".
                nameStr = (nameStr == null || nameStr.isEmpty()) ? null : nameStr;
                boolean isHome = viewJson.getBoolean("is_home");
                boolean isArchive = viewJson.getBoolean("is_archive");
                boolean isPublic = viewJson.getBoolean("is_public");

                ViewId id = ViewId.fromString(idStr);
                // Flags are tested in priority order: is_home, then is_archive, then is_public,
                // then the presence of a users key, else PERSONAL; for example home false, archive
                // false, public false and a users key present gives SHARED.
                Type type =
                        (isHome)
                                ? HOME
                                : (isArchive)
                                ? ARCHIVE
                                : (isPublic) ? PUBLIC : (viewJson.has("users")) ? SHARED : PERSONAL;
                UpxView view = UpxViewAccessor.getInstance().createView(id, nameStr, type);

                views.add(view);
                // If several views are flagged home, the last one wins; if none is, homeView keeps
                // its earlier value.
                if (isHome) {
                    homeView = view;
                }
            }

            return views;
        } catch (IOException | JSONException e) {
            throw new UpException(e);
        }
    }

    public UpUser getUser(UserId userId, ViewId viewId) throws UpException {
        checkNotNull(userId, "userId");
        checkNotNull(viewId, "viewId");

        try {
            JSONObject json =
                    userRequest(userId.toStringId(), viewId.getHexString())
                            .readJson();

            // Each optional field is tested with has, so a missing field gives null instead of an
            // exception.
            String firstName = json.has(FIRST_NAME_KEY) ? json.getString(FIRST_NAME_KEY) : null;
            String lastName = json.has(LAST_NAME_KEY) ? json.getString(LAST_NAME_KEY) : null;
            String referrerId = json.has(REFERRER_ID_KEY) ? json.getString(REFERRER_ID_KEY) : null;

            List<String> emails = null;

            // emails is null when the key is absent and an empty list when the array is present
            // but empty.
            if (json.has(EMAILS_KEY)) {
                emails = new ArrayList<>();
                JSONArray emailsArray = json.getJSONArray(EMAILS_KEY);
                for (int i = 0; i < emailsArray.length(); ++i) {
                    emails.add(emailsArray.getString(i));
                }
            }

            return new UpUser(firstName, lastName, emails, referrerId);
        } catch (IOException | JSONException e) {
            throw new UpException(e);
        }
    }

    public InputStream openContent(UpDocument document,
                                   ViewId viewId) {
        // Uses the account token, no range and the offline detector.
        return openContent(null, document, viewId);
    }

    public InputStream openContent(String resourceAccessToken,
                                   UpDocument document,
                                   ViewId viewId) {
        // No range, and offline waiting stays on.
        return openContent(resourceAccessToken, document, viewId, null, false);
    }

    public byte[] getContentBytes(UpDocument document,
                                  ViewId viewId,
                                  String rangeStr) throws IOException {
        // Reads the whole body into memory with the account token set by contentRequest; rangeStr
        // may limit how much is read.
        return contentRequest(document, viewId, rangeStr).build(getOfflineDetector()).readBytes();
    }

    public byte[] getContentBytes(UpDocument document, ViewId viewId) throws IOException {
        return getContentBytes(document, viewId, null);
    }

    public InputStream openContent(String resourceAccessToken,
                                   UpDocument document,
                                   ViewId viewId,
                                   String rangeStr,
                                   boolean allowOffline) {
        // A media token is given to a provider that never refreshes; without one, the account
        // provider is used.
        AccessTokenProvider accessTokenProvider =
                (resourceAccessToken != null)
                        ? new MediaTokenProvider(resourceAccessToken)
                        : getAccessTokenProvider();

        // This withTokenProvider call comes after the one inside contentRequest; with allowOffline
        // true the request is built with null instead of this instance's detector.
        return contentRequest(document, viewId,rangeStr)
                .withTokenProvider(accessTokenProvider)
                .build(allowOffline ? null : getOfflineDetector()).openStream();
    }

    /**
     * Static, so it can run before any UpFs exists; a null gateway becomes UpGateway.PRODUCTION.
     */
    public static UpRequest loginRequest(
            UpGateway gateway, String username, String password, ClientId clientId, DeviceId deviceId) {

        checkNotNull(username, "username");
        checkNotNull(password, "password");
        checkNotNull(clientId, "clientId");
        checkNotNull(deviceId, "deviceId");

        gateway = gateway != null ? gateway : UpGateway.PRODUCTION;

        // The JSON body is built by concatenation: client_id is written as a bare number, and the
        // username and password are escaped by JSONObject.quote, so a name like a"b becomes
        // "a\"b".
        String body =
                "{"
                        + "\"grant_type\":\"password\""
                        + ",\"client_id\":"
                        + clientId.getValue()
                        + ",\"scope\":\"generic\""
                        + ",\"device_id\":\""
                        + deviceId.getHexString()
                        + "\""
                        + ",\"identifier\":"
                        + JSONObject.quote(username)
                        + ",\"password\":"
                        + JSONObject.quote(password)
                        + "}";

        // Passes no OkHttpClient and no offline detector, unlike the instance request methods.
        return UpRequest.newBuilder(gateway, "accounts/tokens", null).usePost().withBodyText(body).build((OfflineDetector) null);
    }

    /**
     * clientId, deviceId and refreshToken are not null-checked here; requestDocumentToken passes
     * this instance's fields.
     */
    public UpRequest documentTokenRequest(
            ViewId viewId,
            DocumentId docId,
            BranchId branchId,
            ClientId clientId,
            DeviceId deviceId,
            String refreshToken) {

        checkNotNull(viewId, "viewId");
        checkNotNull(docId, "docId");
        checkNotNull(branchId, "branchId");

        // The scope packs the three ids into one string: branch ab, document cd and view ef give
        // "readdoc,b=ab&d=cd&v=ef".
        String body =
                "{"
                        + "\"grant_type\":\"refresh_token\""
                        + ",\"client_id\":"
                        + clientId.getValue()
                        + ",\"device_id\":\""
                        + deviceId.getHexString()
                        + "\""
                        + ",\"scope\":\"readdoc"
                        + ",b=" + branchId.getHexString()
                        + "&d=" + docId.getHexString()
                        + "&v=" + viewId.getHexString() + "\""
                        + ", \"refresh_token\": \"" + refreshToken + "\""
                        + "}";

        return UpRequest.newBuilder(gateway, "accounts/tokens", httpClient).usePost().withBodyText(body).build(getOfflineDetector());
    }

    /**
     * Sends GET users/<userId>, adding view_id only when viewId is non-null.
     */
    public UpRequest userRequest(String userId, String viewId) {
        return UpRequest.newBuilder(gateway, "users", httpClient)
                .useGet()
                .addPathSegment(userId)
                .addQueryParamIf(viewId != null, "view_id", viewId)
                .withTokenProvider(accessTokenProvider)
                .build(getOfflineDetector());
    }

    /**
     * Sends GET contents/<doc>/<revision> with view_id and branch_id; it returns an unbuilt
     * builder so callers can swap the token provider and choose the detector. rangeStr is passed
     * through as given and is null in the overloads above.
     */
    public GenericBuilder contentRequest(UpDocument document, ViewId viewId, String rangeStr) {
        checkNotNull(document, "document");
        checkNotNull(viewId, "viewId");

        DocumentId docId = document.getDocumentId();
        // All three document ids must be set; the same checks repeat in every preview request
        // method.
        checkNotNull(docId);
        RevisionId revisionId = document.getRevisionId();
        checkNotNull(revisionId);
        BranchId branchId = document.getBranchId();
        checkNotNull(branchId);

        return UpRequest.newBuilder(gateway, "contents", httpClient)
                .useGet()
                .addPathSegment(docId.getHexString())
                .addPathSegment(revisionId.getHexString())
                .addQueryParam("view_id", viewId.getHexString())
                .addQueryParam("branch_id", branchId.getHexString())
                .withRange(rangeStr)
                .withTokenProvider(getAccessTokenProvider());
    }

    /**
     * fromMs and toMs are sent as the from and to parameters, and the multiplier as
     * frameratemultiplier, with no range check.
     */
    public GenericBuilder framePreviewRequest(
            UpDocument document, ViewId viewId, long fromMs, long toMs, int frameRateMultiplier) {

        checkNotNull(document, "document");
        checkNotNull(viewId, "viewId");

        DocumentId docId = document.getDocumentId();
        checkNotNull(docId);
        RevisionId revisionId = document.getRevisionId();
        checkNotNull(revisionId);
        BranchId branchId = document.getBranchId();
        checkNotNull(branchId);

        return UpRequest.newBuilder(gateway, "previews/kinds/frame", httpClient)
                .useGet()
                .addPathSegment(docId.getHexString())
                .addPathSegment(revisionId.getHexString())
                .addQueryParam("view_id", viewId.getHexString())
                .addQueryParam("branch_id", branchId.getHexString())
                .addLongQueryParam("from", fromMs)
                .addLongQueryParam("to", toMs)
                .addIntQueryParam("frameratemultiplier", frameRateMultiplier)
                .withTokenProvider(accessTokenProvider);
    }

    public InputStream openFramePreview(
            UpDocument document, ViewId viewId, long fromMs, long toMs, int frameRateMultiplier) {
        // Uses the token provider set in framePreviewRequest and waits while offline.
        return framePreviewRequest(document, viewId, fromMs, toMs, frameRateMultiplier)
                .build(getOfflineDetector())
                .openStream();
    }

    public InputStream openThumbnail(UpDocument document, ViewId viewId, int width, int height, ThumbnailFitMode fitMode) {
        // Sets the same account provider that thumbnailRequest already set, then builds with the
        // detector.
        return thumbnailRequest(document, viewId, width, height, fitMode).withTokenProvider(getAccessTokenProvider()).build(getOfflineDetector()).openStream();
    }

    public InputStream openPage(UpDocument document, ViewId viewId, int pageNumber) {
        return pageRequest(document, viewId, pageNumber)
                .withTokenProvider(getAccessTokenProvider())
                .build(getOfflineDetector())
                .openStream();
    }

    public InputStream openHtml(UpDocument document, ViewId viewId) {
        return htmlRequest(document, viewId)
                .withTokenProvider(getAccessTokenProvider())
                .build(getOfflineDetector())
                .openStream();
    }

    /**
     * width and height are sent only when positive, so width 0 and height 200 send only
     * height=200; mode carries the fit mode's string.
     */
    public GenericBuilder thumbnailRequest(
            UpDocument document, ViewId viewId, int width, int height, ThumbnailFitMode fitMode) {
        checkNotNull(document, "document");
        checkNotNull(viewId, "viewId");
        checkNotNull(fitMode, "fitMode");

        DocumentId docId = document.getDocumentId();
        checkNotNull(docId);
        RevisionId revisionId = document.getRevisionId();
        checkNotNull(revisionId);
        BranchId branchId = document.getBranchId();
        checkNotNull(branchId);

        return UpRequest.newBuilder(gateway, "previews/kinds/thumbnail", httpClient)
                .useGet()
                .addPathSegment(docId.getHexString())
                .addPathSegment(revisionId.getHexString())
                .addQueryParam("view_id", viewId.getHexString())
                .addQueryParam("branch_id", branchId.getHexString())
                .withTokenProvider(accessTokenProvider)
                .addIntQueryParamIf(width > 0, "width", width)
                .addIntQueryParamIf(height > 0, "height", height)
                .addQueryParam("mode", fitMode.value);
    }

    /**
     * pageNumber is always sent as pagenumber, with no range check.
     */
    public GenericBuilder pageRequest(UpDocument document, ViewId viewId, int pageNumber) {
        checkNotNull(document, "document");
        checkNotNull(viewId, "viewId");

        DocumentId docId = document.getDocumentId();
        checkNotNull(docId);
        RevisionId revisionId = document.getRevisionId();
        checkNotNull(revisionId);
        BranchId branchId = document.getBranchId();
        checkNotNull(branchId);

        return UpRequest.newBuilder(gateway, "previews/kinds/multipage", httpClient)
                .useGet()
                .addPathSegment(docId.getHexString())
                .addPathSegment(revisionId.getHexString())
                .addQueryParam("view_id", viewId.getHexString())
                .addQueryParam("branch_id", branchId.getHexString())
                .withTokenProvider(accessTokenProvider)
                .addIntQueryParam("pagenumber", pageNumber);
    }

    /**
     * Sends GET previews/kinds/html/<doc>/<revision> with view_id and branch_id.
     */
    public GenericBuilder htmlRequest(UpDocument document, ViewId viewId) {
        checkNotNull(document, "document");
        checkNotNull(viewId, "viewId");

        DocumentId docId = document.getDocumentId();
        checkNotNull(docId);
        RevisionId revisionId = document.getRevisionId();
        checkNotNull(revisionId);
        BranchId branchId = document.getBranchId();
        checkNotNull(branchId);

        return UpRequest.newBuilder(gateway, "previews/kinds/html", httpClient)
                .useGet()
                .addPathSegment(docId.getHexString())
                .addPathSegment(revisionId.getHexString())
                .addQueryParam("view_id", viewId.getHexString())
                .addQueryParam("branch_id", branchId.getHexString())
                .withTokenProvider(accessTokenProvider);
    }

    /**
     * Uses the v7 versioned path; conn is "fast" or "slow" and type comes from the streaming mode.
     */
    public GenericBuilder videoRequest(
            UpDocument document,
            ViewId viewId,
            VideoStreamingMode streamingMode,
            boolean fastConnection) {

        checkNotNull(document, "document");
        checkNotNull(viewId, "viewId");
        checkNotNull(streamingMode, "streamingMode");

        String conn = fastConnection ? "fast" : "slow";

        DocumentId docId = document.getDocumentId();
        checkNotNull(docId);
        RevisionId revisionId = document.getRevisionId();
        checkNotNull(revisionId);
        BranchId branchId = document.getBranchId();
        checkNotNull(branchId);

        return UpRequest.newVersionedBuilder(gateway, "v7", "previews/kinds/video", httpClient)
                .useGet()
                .addPathSegment(docId.getHexString())
                .addPathSegment(revisionId.getHexString())
                .addQueryParam("view_id", viewId.getHexString())
                .addQueryParam("branch_id", branchId.getHexString())
                .withTokenProvider(accessTokenProvider)
                .addQueryParam("type", streamingMode.getValue())
                .addQueryParam("conn", conn);
    }

    public InputStream openLogs() {
        // Asks for logs with asof set to "-1".
        return logsRequest("-1")
                .withTokenProvider(getAccessTokenProvider())
                .build(getOfflineDetector())
                .openStream();
    }

    /**
     * asof is added only for a non-null timestamp, so null asks for the logs with no asof
     * parameter.
     */
    public GenericBuilder logsRequest(String sinceTimestamp) {
        GenericBuilder builder = UpRequest.newBuilder(gateway, "logs", httpClient).useGet();

        if (sinceTimestamp != null) {
            builder = builder.addQueryParam("asof", sinceTimestamp);
        }

        return builder.withTokenProvider(accessTokenProvider);
    }

    /**
     * The body is sent exactly as given; the request is built with this instance's detector.
     */
    public com.valvavan.unhapi.network.UpRequest queryRequest(String body) {
        return UpRequest.newBuilder(gateway, "query", httpClient)
                .usePost()
                .withBodyText(body)
                .withTokenProvider(accessTokenProvider)
                .build(offlineDetector);
    }

    private static SSLSocketFactory createSslSocketFactory(TrustManagerFactory trustManagerFactory) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null factory gives null trust managers, which makes SSLContext.init use the
            // platform default trust.
            sslContext.init(null, trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            UpLog.warn(LOG_TAG, "NoSuchAlgorithmException", e);
        } catch (KeyManagementException e) {
            UpLog.warn(LOG_TAG, "KeyManagementException", e);
        }
        // On either exception the error is logged and null is returned, and
        // createTls12SocketFactory passes that on to Tls12SocketFactory.
        return null;
    }

    private static SSLSocketFactory createTls12SocketFactory(TrustManagerFactory tmf) {
        return new Tls12SocketFactory(createSslSocketFactory(tmf));
    }

    /**
     * Tolerates null; it shuts down the dispatcher's executor and evicts all pooled connections.
     */
    private static void shutdownClient(OkHttpClient c) {
        if (c != null) {
            c.dispatcher().executorService().shutdown();
            c.connectionPool().evictAll();
        }
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Shuts down the shared client used by the instance request builders.
     */
    public void close() {
        shutdownClient(httpClient);
    }

    /**
     * Holds a fixed media token that is never refreshed; a null token is rejected.
     */
    private static class MediaTokenProvider implements AccessTokenProvider {
        private final String token;

        private MediaTokenProvider(String token) {
            checkNotNull(token, "mediaAccessToken");
            this.token = token;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public void refresh() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean shouldRefresh() {
            return false;
        }
    }

    /**
     * The value string is sent as the mode parameter by thumbnailRequest.
     */
    public enum ThumbnailFitMode {
        FIT("fit"),
        FILL("fill");

        private final String value;

        ThumbnailFitMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * key is required; value may be null.
     */
    public static class SortItem {
        public final MetadataKey key;
        public final boolean ascending;
        public final Object value;

        public SortItem(MetadataKey attributeKey, boolean ascending, Object value) {
            if (attributeKey == null) {
                throw new IllegalArgumentException("attributeKey cannot be null");
            }
            this.key = attributeKey;
            this.ascending = ascending;
            this.value = value;
        }
    }
}
