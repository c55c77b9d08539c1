/*
 * Stores app settings, onboarding flags, sign-in tokens, gateway choices and small bookkeeping
 * records as key-value pairs in three SharedPreferences files, all opened once in the private
 * constructor. The default file holds nearly everything, a "debugPrefs" file holds the named
 * gateway slots, and a "GCMUtils" file is handed out unwrapped through getGcmPrefs. Most getters
 * and setters go through private typed helpers that write with apply(), while removals go through
 * removePref, which writes with commit(). A listener registered on the default file turns changes
 * to the auto-upload and cellular-upload keys into events on the app event bus. The single shared
 * instance is reached through getInstance.
 */
package com.valvavan.skydroid.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Optional;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.analytics.ToggleAutoUploadAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import valvavan.AccountToken;
import valvavan.SignInToken;
import valvavan.UpGateway;
import valvavan.UserData;
import valvavan.core.UpException;
import valvavan.views.ViewId;

/**
 * Skydroid Settings
 */
public final class SkydroidSettings {

    /**
     * Key strings are what is persisted on the device, so renaming any of these constants leaves
     * values already stored under the old name unreachable.
     */
    private static final String ONGOING_UPLOAD_GROUPS_KEY = "skydroid_settings_ongoing_upload_groups";
    private static final String CURRENTLY_EDITED_DOCUMENT_KEY = "skydroid_settings_currently_edited_document";
    private static final String USER_INSTANCE_NAME_KEY = "skydroid_settings_user_instance_name";
    private static final String FCM_TOKEN_KEY = "skydroid_settings_fcm_token";
    private static final String STORAGE_PERMISSION_ACTIVE_KEY = "skydroid_settings_storage_permission_active";
    private static final String UPDATED_TOS_KEY = "skydroid_settings_updated_tos";
    private static final String UPLOAD_PROGRESS_STATE_KEY = "skydroid_upload_progress_state";

    /**
     * Initialization-on-demand holder: the JVM runs this class's initializer once, when
     * getInstance first touches Holder, so the constructor and its listener registration run
     * lazily and the private constructor yields one instance.
     */
    private static final class Holder {
        private static final SkydroidSettings INSTANCE = new SkydroidSettings();
    }

    public static SkydroidSettings getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Indicates whether auto-upload is currently enabled.
     */
    public boolean isAutoUploadPhotosEnabled() {
        // The key comes from a string resource rather than a constant; an unset value reads as
        // disabled.
        return getBoolean(resolveString(R.string.settings_auto_upload_photos_key), false);
    }

    /**
     * Marks auto-upload as enabled in the application settings.
     *
     * @param enabled indicates whether to begin auto upload of photos upon the addition of a new photo to the Photos directory
     */
    public void setAutoUploadPhotosEnabled(boolean enabled) {
        // The analytics event fires before the write on every call, even when the value is
        // unchanged.
        ToggleAutoUploadAnalyticsEvent.toggleAutoUpload(enabled);
        putBoolean(resolveString(R.string.settings_auto_upload_photos_key), enabled);
    }

    private static final String GALLERY_START_TIME_KEY = "skydroid_settings_gallery_start_time";

    public void setGalleryStartTime(long timestamp) {
        putLong(GALLERY_START_TIME_KEY, timestamp);
    }

    @Deprecated
    public boolean isWifiOnlyUploadEnabled() {
        // Defaults to true, unlike the cellular setting below, which defaults to false.
        return getBoolean(resolveString(R.string.settings_wifi_only_upload_key), true);
    }

    public boolean isCellularUploadsEnabled() {
        return getBoolean(resolveString(R.string.settings_cellular_uploads_key), false);
    }

    public void setCellularUploadsEnabled(boolean useCellularUploads) {
        putBoolean(resolveString(R.string.settings_cellular_uploads_key), useCellularUploads);
    }

    private static final String ACTIVITY_FEED_LAST_SEEN_KEY = "skydroid_settings_activity_feed_last_seen_timestamp";

    public void setActivityFeedLastSeen(Date lastSeen) {
        // Only moves the stored time forward: with 1000 stored, a date of 900 ms is ignored and
        // 1200 is saved; because the default is 0, the first call with any positive time stores
        // it. A null date throws here from getTime.
        long ms = lastSeen.getTime();
        long prevMs = getActivityFeedLastSeenTimestamp();
        if (prevMs < ms) {
            putLong(ACTIVITY_FEED_LAST_SEEN_KEY, ms);
        }
    }

    private long getActivityFeedLastSeenTimestamp() {
        return getLong(ACTIVITY_FEED_LAST_SEEN_KEY, 0L);
    }

    private static final String FIRST_TIME_USE_KEY = "skydroid_settings_first_time_use";

    public void completeFirstTimeUse() {
        // Clearing first use also sets the welcome flag to true, the value shouldShowWelcomeScreen
        // needs before it can return true.
        putBoolean(FIRST_TIME_USE_KEY, false);
        putBoolean(ONBOARDING_WELCOME_DONE_KEY, true);
    }

    public boolean isFirstTimeUse() {
        // Unset reads as true, so a fresh install counts as first use until completeFirstTimeUse
        // or setFirstTimeUse(false) runs.
        return getBoolean(FIRST_TIME_USE_KEY, true);
    }

    public void setFirstTimeUse(boolean isFirstTimeUse) {
        // The first-login timestamp is written only when absent, so repeated calls keep the
        // earliest time.
        if (!hasKey(FIRST_LOGIN_TIMESTAMP_KEY)) {
            putLong(FIRST_LOGIN_TIMESTAMP_KEY, System.currentTimeMillis());
        }
        putBoolean(FIRST_TIME_USE_KEY, isFirstTimeUse);
    }

    private static final String ONBOARDING_WELCOME_DONE_KEY = "skydroid_settings_onboarding_welcome_screen_done_key";

    public boolean shouldShowWelcomeScreen() {
        UserData data = SkydroidValvavan.doWithSession((session, args) -> session.getUserData(), new Object[0]);
        // A null user data result counts the same as an account size of 0.
        boolean userHasNoSpace = data == null || data.getAccountSize() == 0;
        // Example: welcome flag unset (true), first use finished, account size 0 gives true; once
        // resetWelcomeScreen stores false the result is false whatever the other two conditions
        // are.
        return getBoolean(ONBOARDING_WELCOME_DONE_KEY, true) && (isFirstTimeUse() || userHasNoSpace);
    }

    public void resetWelcomeScreen() {
        putBoolean(ONBOARDING_WELCOME_DONE_KEY, false);
    }

    private static final String ONBOARDING_FIRST_SHARE_DONE_KEY = "skydroid_settings_onboarding_has_completed_first_share";

    public boolean isFirstShareCompleted() {
        return getBoolean(ONBOARDING_FIRST_SHARE_DONE_KEY, false);
    }

    public void setFirstShareCompleted() {
        putBoolean(ONBOARDING_FIRST_SHARE_DONE_KEY, true);
    }

    private static final String ONBOARDING_NEEDS_EDIT_SAVE_OVERLAY_KEY = "skydroid_settings_onboarding_needs_open_edit_save_overlay";

    public boolean needsEditSaveOverlay() {
        // Unset reads as true, so the overlay is needed until dismissEditSaveOverlay stores false.
        return getBoolean(ONBOARDING_NEEDS_EDIT_SAVE_OVERLAY_KEY, true);
    }

    public void dismissEditSaveOverlay() {
        putBoolean(ONBOARDING_NEEDS_EDIT_SAVE_OVERLAY_KEY, false);
    }

    /**
     * For Auth
     */

    public String getAccountUsername() {
        return getString(ACCOUNT_USERNAME_KEY, null);
    }

    public void setAccountUsername(String username) {
        putString(ACCOUNT_USERNAME_KEY, username);
    }

    private static final String ACCOUNT_JUST_CREATED_KEY = "skydroid_settings_account_just_created";

    public boolean isAccountJustCreated() {
        return getBoolean(ACCOUNT_JUST_CREATED_KEY, false);
    }

    public void setAccountJustCreated(boolean justCreated) {
        putBoolean(ACCOUNT_JUST_CREATED_KEY, justCreated);
    }

    @Deprecated
    private static final String ACCOUNT_PASSWORD_KEY = "skydroid_settings_account_password";

    private static final String ACCOUNT_TOKEN_KEY = "skydroid_settings_account_token";

    private static final String SIGNIN_TOKEN_KEY = "skydroid_settings_signin_token";

    public void clearAccountPassword() {
        // Removes the same key as clearLegacyPassword; the account and sign-in tokens are kept
        // under separate keys.
        removePref(ACCOUNT_PASSWORD_KEY);
    }

    public void clearAccountToken() {
        removePref(ACCOUNT_TOKEN_KEY);
    }

    public void clearSignInToken() {
        removePref(SIGNIN_TOKEN_KEY);
    }

    public void setAccountToken(AccountToken token) {
        Preconditions.checkNotNull(token, "token");
        // The token is stored as its serialized bytes in Base64 with NO_WRAP, so the string has no
        // line breaks; when toData returns null nothing is written and any earlier token stays.
        byte[] tokenData = token.toData();
        if (tokenData != null) {
            putString(ACCOUNT_TOKEN_KEY, Base64.encodeToString(tokenData, Base64.NO_WRAP));
        }
    }

    public void setSignInToken(SignInToken token) {
        Preconditions.checkNotNull(token, "token");
        byte[] data = token.toData();
        if (data != null) {
            putString(SIGNIN_TOKEN_KEY, Base64.encodeToString(data, Base64.NO_WRAP));
        }
    }

    public boolean hasSignInToken() {
        // Only checks presence; the stored value can still fail to parse in getSignInToken.
        return hasKey(SIGNIN_TOKEN_KEY);
    }

    public SignInToken getSignInToken() {
        String b64Token = getString(SIGNIN_TOKEN_KEY, null);
        SignInToken revToken = null;
        // A missing or empty string gives null, and a parse failure is logged and also gives null,
        // so callers see one outcome for both.
        if (!TextUtils.isEmpty(b64Token)) {
            byte[] tokenBytes = Base64.decode(b64Token, Base64.NO_WRAP);
            try {
                revToken = SignInToken.fromData(tokenBytes);
            } catch (UpException e) {
                UpLog.logWarn(this, "Error retrieving sign-in token", e);
            }
        }
        return revToken;
    }

    public boolean isSignedIn() {
        // Needs both an account token and a home view id in the default file; a token alone does
        // not count as signed in.
        return hasKey(ACCOUNT_TOKEN_KEY) && hasKey(HOME_VIEW_ID_KEY);
    }

    public AccountToken getAccountToken() {
        String b64Token = getString(ACCOUNT_TOKEN_KEY, null);
        AccountToken revToken = null;
        if (!TextUtils.isEmpty(b64Token)) {
            byte[] tokenBytes = Base64.decode(b64Token, Base64.NO_WRAP);
            try {
                revToken = AccountToken.fromData(tokenBytes);
            } catch (UpException e) {
                UpLog.logWarn(this, "Error retrieving token", e);
            }
        }
        return revToken;
    }

    public void setUserInstanceName(String userInstanceName) {
        // Null or empty names are ignored, keeping any previous name.
        if (!TextUtils.isEmpty(userInstanceName)) {
            putString(USER_INSTANCE_NAME_KEY, userInstanceName);
        }
    }

    public boolean hasUserInstanceName() {
        return hasKey(USER_INSTANCE_NAME_KEY);
    }

    private static final String REFERRAL_INTERACTION_STATE_KEY = "skydroid_settings_referral_interaction_state";

    public void setReferralInteractionState(String state) {
        putString(REFERRAL_INTERACTION_STATE_KEY, state);
    }

    public String getReferralInteractionState() {
        return getString(REFERRAL_INTERACTION_STATE_KEY, null);
    }

    /**
     * Stores the Firebase Cloud Messaging token to our shared preferences.
     *
     * @param token Firebase Cloud Messaging token
     */
    public void setFcmToken(String token) {
        putString(FCM_TOKEN_KEY, token);
    }

    /**
     * Checks if the given token matches the stored Firebase Cloud Messaging token.
     *
     * @param token Firebase Cloud Messaging token
     * @return true if given token matches the stored Firebase Cloud Messaging token, false otherwise.
     */
    public boolean matchesFcmToken(String token) {
        String storedToken = getString(FCM_TOKEN_KEY, null);
        // Returns false whenever either side is null, so two nulls do not match.
        return (storedToken != null) && (token != null) && storedToken.equals(token);
    }

    // Gateway Settings
    public enum StoredGatewayType {
        /**
         * Each suffix is appended to the three gateway base keys to form an independent slot; for
         * SKYLINE the endpoint key becomes "skydroid_settings_gateway_endpoint_skyline_1", so the
         * three slots are kept side by side.
         */
        SELECTED_CUSTOM("_selected_custom"),
        LAST_CUSTOM("_last_custom"),
        SKYLINE("_skyline_1");

        private final String mType;

        StoredGatewayType(String type) {
            mType = type;
        }

        String getPrefSuffix() {
            return mType;
        }
    }

    private static final String GATEWAY_ENDPOINT_KEY = "skydroid_settings_gateway_endpoint";
    private static final String GATEWAY_SERVICE_VERSION_KEY = "skydroid_settings_gateway_service_version";
    private static final String GATEWAY_NAME_KEY = "skydroid_settings_gateway_name";

    private static final String GCM_PREFS_NAME = "GCMUtils";

    public UpGateway loadGateway(StoredGatewayType type) {
        String suffix = type.getPrefSuffix();

        // Slots are read from debugPrefs, not the default file, so clearAllPrefs leaves them in
        // place.
        String endPoint = getStringFrom(GATEWAY_ENDPOINT_KEY + suffix, null, debugPrefs);
        String version = getStringFrom(GATEWAY_SERVICE_VERSION_KEY + suffix, null, debugPrefs);
        String name = getStringFrom(GATEWAY_NAME_KEY + suffix, "Unknown", debugPrefs);

        // Endpoint and version are both required; a missing name falls back to "Unknown" and does
        // not make the slot empty.
        if (endPoint == null || version == null) {
            return null;
        }

        return new UpGateway(endPoint, version, name);
    }

    public void saveGateway(StoredGatewayType type, UpGateway gateway) {
        String suffix = type.getPrefSuffix();
        String endPointKey = GATEWAY_ENDPOINT_KEY + suffix;
        String serviceVersionKey = GATEWAY_SERVICE_VERSION_KEY + suffix;
        String nameKey = (GATEWAY_NAME_KEY + suffix);

        // One editor carries all three keys so they are applied together; passing null empties the
        // slot, after which loadGateway returns null for it.
        if (gateway != null) {
            debugPrefs.edit()
                    .putString(endPointKey, gateway.getEndPoint())
                    .putString(serviceVersionKey, gateway.getServiceVersion())
                    .putString(nameKey, gateway.getName())
                    .apply();
        } else {
            debugPrefs.edit()
                    .remove(endPointKey)
                    .remove(serviceVersionKey)
                    .remove(nameKey)
                    .apply();
        }
    }

    public UpGateway getGateway() {
        // Unlike loadGateway, this reads the unsuffixed keys from the default file and builds a
        // gateway without a name.
        String endPoint = getString(GATEWAY_ENDPOINT_KEY, null);
        String version = getString(GATEWAY_SERVICE_VERSION_KEY, null);

        if (endPoint == null || version == null) {
            return null;
        }

        return new UpGateway(endPoint, version);
    }

    public void setGateway(UpGateway gateway) {
        // A null gateway is ignored and the stored one is kept; ServerConfig reloads from these
        // settings only after both keys are written, so it reads the new endpoint and version.
        if (gateway != null) {
            putString(GATEWAY_ENDPOINT_KEY, gateway.getEndPoint());
            putString(GATEWAY_SERVICE_VERSION_KEY, gateway.getServiceVersion());
            ServerConfig.getInstance().loadFromSettings();
        }
    }

    public UpGateway getSelectedGateway() {
        UpGateway gateway = getInstance().loadGateway(StoredGatewayType.SELECTED_CUSTOM);
        // With no saved SELECTED_CUSTOM slot, the production gateway is returned instead of null.
        return gateway == null ? UpGateway.PRODUCTION : gateway;
    }

    private static final String FIRST_LOGIN_TIMESTAMP_KEY = "skydroid_settings_first_login_timestamp_key";

    private static final String NUM_LOGINS_KEY = "skydroid_settings_num_logins_key";

    public void incrementNumLogins() {
        // Read then write: 3 stored becomes 4, and an absent value counts as 0, so the first call
        // stores 1.
        int numLogins = getInt(NUM_LOGINS_KEY, 0);
        putInt(NUM_LOGINS_KEY, numLogins + 1);
    }

    public int getNumLogins() {
        return getInt(NUM_LOGINS_KEY, 0);
    }

    /**
     * Indicates whether auto-sign-in is currently enabled.
     */
    public boolean isAutoSignInEnabled() {
        return getBoolean(resolveString(R.string.settings_auto_sign_in_key), false);
    }

    public void setAutoSignInEnabled(boolean enabled) {
        putBoolean(resolveString(R.string.settings_auto_sign_in_key), enabled);
    }

    public void clearLegacyPassword() {
        removePref(ACCOUNT_PASSWORD_KEY);
    }

    private static final String LAST_VERSION_CODE_KEY = "skydroid_last_version_code";

    /**
     * With no stored version, getLastVersionCode returns Integer.MAX_VALUE, which compares greater
     * than any real version code.
     */
    private static final int DEFAULT_VERSION_CODE = Integer.MAX_VALUE;

    public void setLastVersionCode(int appVersion) {
        putInt(LAST_VERSION_CODE_KEY, appVersion);
    }

    public int getLastVersionCode() {
        return getInt(LAST_VERSION_CODE_KEY, DEFAULT_VERSION_CODE);
    }

    public boolean isPinLockEnabled() {
        return getBoolean(resolveString(R.string.settings_pin_lock_key), false);
    }

    public void setPinLockEnabled(boolean enabled) {
        putBoolean(resolveString(R.string.settings_pin_lock_key), enabled);
    }

    public boolean isPasscodeTryLimited() {
        // Unset reads as true, so passcode tries count as limited until the setting is stored as
        // false.
        return getBoolean(resolveString(R.string.settings_passcode_try_limit), true);
    }

    /**
     * Runs for every key changed in the default file; only the auto-upload and cellular-upload
     * keys produce an event, built from the value read back after the change and published
     * asynchronously, and other keys are ignored.
     */
    private void onSettingChanged(String key) {
        SettingChangedEvent<Boolean> event = null;

        if (context.getString(R.string.settings_auto_upload_photos_key).equals(key)) {
            event = new SettingChangedEvent.AutoUploadPhotos(isAutoUploadPhotosEnabled());
        } else if (context.getString(R.string.settings_cellular_uploads_key).equals(key)) {
            event = new SettingChangedEvent.CellularUpload(isCellularUploadsEnabled());
        }

        if (event != null) {
            SkydroidEventBus.getInstance().publishAsync(event);
        }
    }

    public SharedPreferences getGcmPrefs() {
        return gcmPrefs;
    }

    /**
     * *********
     * DEBUG STUFF
     * **********
     */

    private static final String DEBUG_PREFS_NAME = "debugPrefs";

    private static final String HOME_VIEW_ID_KEY = "hapi_home_view_id";

    private static final String ACCOUNT_USERNAME_KEY = "skydroid_settings_account_username";

    private static final String DEBUG_OPTIONS_KEY = "skydroid_settings_debug_options_key";

    public boolean isDebugOptionsEnabled() {
        return getBoolean(DEBUG_OPTIONS_KEY, false);
    }

    public void setDebugOptionsEnabled(boolean debugOptions) {
        putBoolean(DEBUG_OPTIONS_KEY, debugOptions);
    }

    public void setStayOfflineEnabled(boolean enabled) {
        putBoolean(resolveString(R.string.settings_stay_offline_key), enabled);
    }

    /***
     * Helper Methods
     ***/

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (SharedPreferences sharedPreferences, String key) -> onSettingChanged(key);

    private final Context context;

    private SharedPreferences defaultPrefs;
    private SharedPreferences debugPrefs;
    private SharedPreferences gcmPrefs;

    private SkydroidSettings() {
        context = SkydroidApplication.getInstance();
        // The listener registered next is kept in a field because SharedPreferences holds
        // registered listeners only weakly; field initializers run before this constructor body,
        // so the field is already set here.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // register shared preference listener
        defaultPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Gateway slots live in this file; the GCM file opened next is only exposed through
        // getGcmPrefs.
        debugPrefs = context.getSharedPreferences(DEBUG_PREFS_NAME, Context.MODE_PRIVATE);
        gcmPrefs = context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE);

    }

    private String resolveString(int id) {
        // Resource-backed keys are looked up again on every access.
        return context.getString(id);
    }

    private void putString(String key, String value) {
        putStringTo(key, value, defaultPrefs);
    }

    private void putStringTo(String key, String value, SharedPreferences prefs) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private String getString(String key, String defaultValue) {
        return getStringFrom(key, defaultValue, defaultPrefs);
    }

    private String getStringFrom(String key, String defaultValue, SharedPreferences prefs) {
        return prefs.getString(key, defaultValue);
    }

    private void putBoolean(String key, boolean enabled) {
        putBooleanTo(key, enabled, defaultPrefs);
    }

    private void putBooleanTo(String key, boolean enabled, SharedPreferences prefs) {
        prefs.edit().putBoolean(key, enabled).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanFrom(key, defaultValue, defaultPrefs);
    }

    private boolean getBooleanFrom(String key, boolean defaultValue, SharedPreferences prefs) {
        return prefs.getBoolean(key, defaultValue);
    }

    private void putIntTo(String key, int value, SharedPreferences prefs) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putInt(String key, int value) {
        putIntTo(key, value, defaultPrefs);
    }

    private int getInt(String key, int defaultValue) {
        return getIntFrom(key, defaultValue, defaultPrefs);
    }

    private int getIntFrom(String key, int defaultValue, SharedPreferences prefs) {
        return prefs.getInt(key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return getLongFrom(key, defaultValue, defaultPrefs);
    }

    private long getLongFrom(String key, long defaultValue, SharedPreferences prefs) {
        return prefs.getLong(key, defaultValue);
    }

    private void putLongTo(String key, long value, SharedPreferences prefs) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putLong(String key, long value) {
        putLongTo(key, value, defaultPrefs);
    }

    private void removePref(String key) {
        // commit() writes synchronously, so a removal is on disk when this returns, unlike the
        // apply()-based puts.
        defaultPrefs.edit().remove(key).commit();
    }

    public void clearAllPrefs() {
        // Only the default and GCM files are cleared; the gateway slots in debugPrefs survive,
        // while hasNoStoredData does check that file too.
        defaultPrefs.edit().clear().commit();
        gcmPrefs.edit().clear().commit();
    }

    public boolean hasNoStoredData() {
        return defaultPrefs.getAll().isEmpty() && debugPrefs.getAll().isEmpty() && gcmPrefs.getAll().isEmpty();
    }

    public boolean hasKey(String key) {
        // Checks only the default file, so keys in debugPrefs or the GCM file are not found here.
        return defaultPrefs.contains(key);
    }

    public void setHomeViewId(ViewId id) {
        // Stored as the id's hex string; getHomeViewId parses it back and returns null when
        // nothing is stored.
        putString(HOME_VIEW_ID_KEY, id.getHexString());
    }

    public ViewId getHomeViewId() {
        String idStr = getString(HOME_VIEW_ID_KEY, null);
        if (idStr != null) {
            return ViewId.fromString(idStr);
        }
        return null;
    }

    @Deprecated
    private static final String USER_SURVEY_RESULTS_KEY = "skydroid_settings_user_survey_results_key";

    public void clearSurveyResults() {
        removePref(USER_SURVEY_RESULTS_KEY);
    }

    private static final String COMPLETED_ACTIVITY_CLUSTERS_KEY = "skydroid_settings_completed_activity_clusters";

    public void addCompletedActivityCluster(String clusterShareId) {
        // Read, modify, write: the copy from getStringSet is changed and stored as a new set;
        // adding an id already present leaves the set unchanged.
        Set<String> prefs = getStringSet(COMPLETED_ACTIVITY_CLUSTERS_KEY);
        prefs.add(clusterShareId);
        putStringSet(COMPLETED_ACTIVITY_CLUSTERS_KEY, prefs);
    }

    public void removeCompletedActivityCluster(String clusterShareId) {
        Set<String> prefs = getStringSet(COMPLETED_ACTIVITY_CLUSTERS_KEY);
        prefs.remove(clusterShareId);
        putStringSet(COMPLETED_ACTIVITY_CLUSTERS_KEY, prefs);
    }

    public Set<String> getCompletedActivityClusters() {
        return getStringSet(COMPLETED_ACTIVITY_CLUSTERS_KEY);
    }

    public boolean isActivityClusterCompleted(String clusterId) {
        return getInstance().getCompletedActivityClusters().contains(clusterId);
    }

    private static final String STORE_NOTIFICATIONS_KEY = "skydroid_settings_store_notifications";

    public void addStoreNotification(String key, String value) {
        // Entries are kept newest first and joined by "~": with "b" stored, adding "a" stores
        // "a~b". A value containing "~" splits into extra parts when read back.
        String oldPref = getString(key, "");
        StringBuilder builder = new StringBuilder(value);
        if (!oldPref.isEmpty()) {
            builder.append("~");
            builder.append(oldPref);
        }

        putString(key, builder.toString());

        // The key is also recorded in an index set so drainStoreNotifications can find every
        // notification key later.
        Set<String> prefs = getStringSet(STORE_NOTIFICATIONS_KEY);
        prefs.add(key);
        putStringSet(STORE_NOTIFICATIONS_KEY, prefs);
    }

    private void putStringSet(String key, Set<String> value) {
        defaultPrefs.edit().putStringSet(key, value).apply();
    }

    private Set<String> getStringSet(String key) {
        // copy: the set returned by SharedPreferences must not be modified
        return new HashSet<>(defaultPrefs.getStringSet(key, new HashSet<>()));
    }

    public void clearSetting(String key) {
        removePref(key);
    }

    public Set<String> drainStoreNotifications() {
        // Removes each indexed key and then the index itself, returning only key names; the stored
        // texts are gone afterwards, so getStoredNotificationParts must be called before draining.
        Set<String> prefs = getStringSet(STORE_NOTIFICATIONS_KEY);
        for (String key : prefs) {
            clearSetting(key);
        }
        removePref(STORE_NOTIFICATIONS_KEY);
        return prefs;
    }

    public String[] getStoredNotificationParts(String key) {
        String rawPref = getString(key, null);
        if (rawPref == null) {
            // A missing key gives an empty array rather than null.
            return new String[0];
        }

        // Example: "a~b" splits into ["a", "b"]; split also drops trailing empty strings.
        return rawPref.split("~");
    }

    /**
     * Stores the id of the currently edited document.
     */
    public void setCurrentlyEditedDocument(String id) {
        putString(CURRENTLY_EDITED_DOCUMENT_KEY, id);
    }

    public Optional<String> getCurrentlyEditedDocument() {
        // Absent when the key is unset, instead of a null string.
        return Optional.fromNullable(getString(CURRENTLY_EDITED_DOCUMENT_KEY, null));
    }

    public void clearCurrentlyEditedDocument() {
        removePref(CURRENTLY_EDITED_DOCUMENT_KEY);
    }

    public void setOngoingUploadGroups(String groups) {
        putString(ONGOING_UPLOAD_GROUPS_KEY, groups);
    }

    public String getOngoingUploadGroups() {
        return getString(ONGOING_UPLOAD_GROUPS_KEY, null);
    }

    /**
     * Sets if storage permission has been activated or not.
     * @param isStoragePermissionActive the status of the storage permission
     */
    public void setStoragePermissionActive(boolean isStoragePermissionActive) {
        putBoolean(STORAGE_PERMISSION_ACTIVE_KEY, isStoragePermissionActive);
    }

    /**
     * Gets if storage permission is activated or not.
     * @return true if active, false otherwise
     */
    public boolean isStoragePermissionActive() {
        return getBoolean(STORAGE_PERMISSION_ACTIVE_KEY, false);
    }

    /**
     * Sets if user has accepted the updated TOS or not.
     * @param isTosUpdated whether updated TOS has been accepted or not
     */
    public void setTosUpdated(boolean isTosUpdated) {
        putBoolean(UPDATED_TOS_KEY, isTosUpdated);
    }

    /**
     * Gets if user has accepted the updated TOS or not.
     * @return true if updated TOS accepted, false otherwise
     */
    public boolean isTosUpdated() {
        return getBoolean(UPDATED_TOS_KEY, false);
    }

    /**
     * Sets the upload progress state.
     * @param state the state to change to
     */
    public void setUploadProgressState(String state) {
        putString(UPLOAD_PROGRESS_STATE_KEY, state);
    }

    /**
     * Gets the upload progress state.
     * @return the upload progress state
     */
    public String getUploadProgressState() {
        return getString(UPLOAD_PROGRESS_STATE_KEY, null);
    }
}
