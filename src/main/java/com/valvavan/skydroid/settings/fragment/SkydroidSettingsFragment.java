/*
 * Builds the settings screen and wires each row to its action. After the view is inflated,
 * onActivityCreated runs one setup method per section. These methods read the SkydroidSettings
 * singleton and session data, fill in or hide rows, and attach toggle or click listeners. Some
 * rows forward to the host activity through SkydroidSettingsInteractionHandler, but only when the
 * host implements it. Account web pages and password reset launch browser intents directly. Scroll
 * padding is recomputed on view creation, configuration change and rotation. The scroll offset is
 * saved in onPause and restored after setup.
 */
package com.valvavan.skydroid.settings.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.AbstractSkydroidFragment;
import com.valvavan.skydroid.BuildConfig;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ReferralActivity;
import com.valvavan.skydroid.analytics.ReferralAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.pin.UpPinHelper;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.settings.view.SettingsToggleRowView;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpDialogFragment;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.upload.LocalUploadProgressInfoState;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.DocumentIntentLauncher;
import com.valvavan.skydroid.util.LogsReporter;
import com.valvavan.skydroid.util.SignOutHelper;
import com.valvavan.skydroid.util.TypeFaces;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Map;

import valvavan.UpGateway;

/**
 * Skydroid settings
 */
public class SkydroidSettingsFragment
        extends AbstractSkydroidFragment {
    private final static String logTag = "SkydroidSettingsFragment";
    private static final String usernameHeader = "X-Valvavan-Username";
    private SkydroidSettings settings;
    /**
     * Computed once in onCreate and read only by setupDebugSection, so an unlock during this
     * fragment's life does not change it.
     */
    private boolean debugEnabled = false;
    /**
     * The last toast shown by the version easter egg, kept so the next tap can cancel it before
     * showing a new one.
     */
    private Toast toast;
    /**
     * Counts down once per tap on the version label. It is per instance, so it starts again at 8
     * whenever the fragment is recreated.
     */
    private int tapsRemaining = 8;
    /**
     * Static, so it is shared by every instance and filled at most once per process by
     * getBuildVersionString.
     */
    private static String cachedVersion;
    /**
     * Written together with cachedVersion, and set to -1 when the package lookup fails.
     */
    private static int versionCode;
    /**
     * Holds the scroll offset only while this instance lives; it is not written to the
     * saved-instance bundle.
     */
    private int scrollPosition = 0;
    private ScrollView scrollView;

    /**
     * Stays null when the host activity does not implement the interface, which is why every
     * forwarding click handler checks it first.
     */
    private SkydroidSettingsInteractionHandler interactionHandler;

    /**
     * Registered in onResume and removed in onPause, so padding follows the navigation bar
     * location that DisplayHelper reports after a rotation.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener
            = new SkydroidOrientationListener.OrientationListener() {
        @Override
        public void onOrientationChanged(int rotation) {
            updateScrollPadding();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SkydroidSettings.getInstance();

        // True in debug builds, or once the version easter egg has persisted the debug-options
        // flag.
        debugEnabled = BuildConfig.DEBUG ||
                SkydroidSettings.getInstance().isDebugOptionsEnabled();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_layout, container, false);
        // Stores the view so getRootView and the null check in updateScrollPadding can see it.
        setRootView(view);
        return getRootView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before updateScrollPadding, onActivityCreated and onPause use it; none
        // of them null-checks it.
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        updateScrollPadding();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only hosts of this type get the up button and a visible action bar; other hosts are left
        // as they are.
        if (getActivity() instanceof AbstractSkydroidActivity) {
            ((AbstractSkydroidActivity)getActivity()).setHomeUpEnabled(true);
            ((AbstractSkydroidActivity)getActivity()).getSupportActionBar().show();
        }

        // Every setup method finds rows through getView(), which is non-null here because
        // onActivityCreated runs after the view has been created.
        setupReferralSection();
        setupApplicationLogs();
        setupUploadSettings();
        setupSecuritySection();
        setupAccountSection();
        setupDebugSection();
        setupAboutSection();
        setupSupportSection();
        setupLegalSection();
        setupBuildVersion();
        setupGatewayPref();

        // Restores the offset saved by the last onPause; on first creation it is 0.
        scrollView.setScrollY(scrollPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScrollPadding();
    }

    /**
     * Top padding is the status bar height plus the action bar height. The navigation bar width
     * goes to whichever edge it sits on, e.g. status 24 + action bar 56 with the bar on the RIGHT
     * at 48 gives padding (0, 80, 48, 0).
     */
    private void updateScrollPadding() {
        // Before the root view exists, for instance if a callback fires early, nothing is changed.
        if (getRootView() != null) {
            int top = DisplayHelper.getInstance().getStatusBarHeight(getActivity()) +
                      DisplayHelper.getInstance().getActionBarHeight(getActivity());
            int bottom = 0;
            int left = 0;
            int right = 0;

            int size = DisplayHelper.getInstance().getNavigationBarWidth(getActivity());
            switch (DisplayHelper.getInstance().getSoftwareNavLocation(getActivity())) {
                case BOTTOM:
                    bottom = size;
                    break;
                case RIGHT:
                    right = size;
                    break;
                case LEFT:
                    left = size;
                    break;
                // Any other location value adds no bottom or side padding.
                default:
                    break;
            }
            // Letting children draw into the padding makes content scroll under the bars while the
            // first and last rows rest clear of them.
            scrollView.setClipToPadding(false);
            scrollView.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SkydroidSettingsInteractionHandler) {
            interactionHandler = (SkydroidSettingsInteractionHandler)activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    @Override
    public void onPause() {
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
        // Recorded before super.onPause; it is read back in onActivityCreated and by
        // getScrollPosition.
        scrollPosition = scrollView.getScrollY();
        super.onPause();
    }

    /**
     * Returns the offset as of the last onPause, not the live scroll position.
     */
    public int getScrollPosition() {
        return scrollPosition;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.settings_title);
    }

    @Override
    protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
        return DrawerNavigationModelItem.Type.Settings;
    }

    /**
     * Given a text view, the resource to set is (with formatting)
     */
    private void setTitleFromResource(int controlId, int titleResourceId) {
       // The whole string length is passed as the suffix length to TypeFaces.setSuffixSmall.
       UpTextView titleTextView = findView(controlId);
       String title = getResources().getString(titleResourceId);
       TypeFaces.setSuffixSmall(titleTextView, title, title.length());
    }

    private SettingsToggleRowView findToggleRow(int id) {
        return this.<SettingsToggleRowView>findView(id);
    }

    /**
     * The cast to T is unchecked, so an id of the wrong view type fails with ClassCastException at
     * the caller. getView() is null outside the view's lifetime.
     */
    private <T extends View> T findView(int id) {
        return getView().<T>findViewById(id);
    }

    private void setupUploadSettings() {
        // title
        setTitleFromResource(R.id.uploadSettingsTitle,
                R.string.settings_title_upload_settings);

        // gallery access
        findToggleRow(R.id.galleryUploadSwitch).setChecked(settings.isAutoUploadPhotosEnabled());
        // The initial checked state is set before this listener is attached, so loading the stored
        // value cannot trigger it.
        findToggleRow(R.id.galleryUploadSwitch).setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         final boolean isChecked) {
                // Enabling needs read-storage permission, and the setting is written only in the
                // granted callback. If permission is rejected, the toggle is reset to unchecked.
                // Disabling applies at once without any check.
                if (isChecked) {
                    // If trying to enable gallery uploads, check storage permission first.
                    ForegroundPermissionsChecker.Builder.of(getContext())
                            .setGrantedListener(new ForegroundPermissionsChecker.PermissionGrantedListener() {
                                @Override
                                public void onPermissionGranted() {
                                    setGalleryUploadEnabled(isChecked);
                                }
                            })
                            .setRejectedListener(new ForegroundPermissionsChecker.PermissionRejectedListener() {
                                @Override
                                public void onPermissionRejected(boolean permanentlyDenied) {
                                    // Permission denied, so don't enable gallery uploads
                                    findToggleRow(R.id.galleryUploadSwitch).setChecked(false);
                                }
                            })
                            .buildAndCheckReadStoragePermission();
                    // Skips the direct call below; the outcome arrives later through one of the
                    // listener callbacks.
                    return;
                }
                // otherwise fall through to set gallery uploads as disabled:
                setGalleryUploadEnabled(isChecked);
            }
        });

        // cellular access
        findToggleRow(R.id.cellularUploadSwitch).setChecked(settings.isCellularUploadsEnabled());
        findToggleRow(R.id.cellularUploadSwitch).setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         final boolean isChecked) {
                // Cellular uploads need no permission, so the toggle is persisted directly.
                settings.setCellularUploadsEnabled(isChecked);
            }
        });
    }

    private void setupReferralSection() {
        setTitleFromResource(R.id.referral_settings_title, R.string.referral_settings_title);

        // The session call may return null as well as an absent Optional; both cases hide the
        // section below.
        Optional code = SkydroidValvavan.doWithSession((valvavan, args) -> {
            return valvavan.getUserInfoCache().getReferralCodeIfPresentElseObtainAsync(valvavan);
        });
        // The partner flavor never shows the referral row, whatever the session returns.
        boolean referralDisabled = BuildConfig.FLAVOR.equals("partner");
        if (referralDisabled || code == null || !code.isPresent()) {
            getView().findViewById(R.id.referralLink).setVisibility(View.GONE);
            getView().findViewById(R.id.referral_settings_title).setVisibility(View.GONE);
        } else {
            // A click listener is attached only when a code is present and the section is visible.
            findToggleRow(R.id.referralLink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReferral();
                    SkydroidSettings.getInstance().setReferralInteractionState(null);
                }
            });
        }
    }

    private void setupApplicationLogs() {
        // The row is always hidden here, whatever its layout default.
        SettingsToggleRowView applicationLogsPref = findToggleRow(R.id.applicationLogsPref);

        // hide the application logs option
        applicationLogsPref.setVisibility(View.GONE);

        applicationLogsPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogsReporter.sendLogs(getActivity());
            }
        });
    }

    /**
     * The setting is persisted first, then the upload state is chosen. Enabled and offline shows
     * an alert and sets OFFLINE. Enabled and online sets PREPARING. Disabled leaves the upload
     * state untouched.
     */
    private void setGalleryUploadEnabled(boolean isEnabled) {
        UpLog.info(logTag, "Gallery upload is enabled [" + isEnabled + "]");
        settings.setAutoUploadPhotosEnabled(isEnabled);
        boolean isNetworkConnected = NetworkStateReceiver.isNetworkConnected(getContext());
        if (!isNetworkConnected && isEnabled) {
            // If network is not available, show the user a dialog to inform he or she.
            AlertHelper.showAlert(
                    getSkydroidActivity(),
                    null /* title */,
                    getString(R.string.upload_progress_alert_offline_gallery_connect),
                    getString(R.string.upload_progress_alert_button_text));
            LocalUploadProgressInfoState.getInstance().setState(
                    LocalUploadProgressInfoState.UploadProgressState.OFFLINE);
        }

        if (isNetworkConnected && isEnabled) {
            LocalUploadProgressInfoState.getInstance().setState(
                    LocalUploadProgressInfoState.UploadProgressState.PREPARING);
        }
    }

    /**
     * The security title and the passcode toggle are always hidden.
     */
    private void setupSecuritySection() {
        // hide security settings
        getView().findViewById(R.id.securitySettingsTitle).setVisibility(View.GONE);
        findToggleRow(R.id.passcodeLockSwitch).setVisibility(View.GONE);
    }

    private void setupAccountSection() {
        // name and username
        UserInfo info =
                SkydroidValvavan.doWithSession((valvavan, args) -> {
                    return valvavan.getUserInfoCache().get(valvavan.getUserId());
        });
        // Caption cases: name N with username u gives "N (U)". No user info with username u gives
        // "U". Neither gives the account settings title string.
        String username = settings.getAccountUsername();
        String userCaption;
        if (info != null) {
            String name = info.getName();
            if (username != null) { // append the username in parentheses
                name += " (" + username + ")";
            }
            userCaption = name.toUpperCase();
        } else {
            userCaption = username != null ?
                    username.toUpperCase(): getString(R.string.settings_title_account_settings);
        }
        ((UpTextView)findView(R.id.nameField)).setTinyText(userCaption);

        // reset password
        findToggleRow(R.id.resetPasswordPref).setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            // Checks first that some app can open the reset URL. If none can, an error alert is
            // shown instead of the dialog.
            if (ResetPasswordDialog.canResetPassword(activity)) {
                new ResetPasswordDialog().show(
                        getActivity().getSupportFragmentManager(), "ResetPasswordDialog");
            } else {
                showNoAppsError(activity);
            }
        });

        // upgrade (subscriptions)
        findToggleRow(R.id.manageSubscriptionPref).setOnClickListener(v -> {
            // The URL is resolved at click time. The stored username goes into a
            // Browser.EXTRA_HEADERS bundle, and openInBrowser checks that a handler exists before
            // launching.
            String url = ServerConfig.getInstance().getUrl(ServerConfig.Key.MANAGE_SUBSCRIPTION_URL);
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url));

            Bundle headers = new Bundle();
            headers.putString(usernameHeader, settings.getAccountUsername());
            intent.putExtra(Browser.EXTRA_HEADERS, headers);

            openInBrowser(getActivity(), intent);
        });

        // two factor
        findToggleRow(R.id.manageTwoFactorPref).setOnClickListener(v -> {
            // Same intent shape as the subscription row, using the two-factor URL.
            String url = ServerConfig.getInstance().getUrl(ServerConfig.Key.MANAGE_TWO_FACTOR_URL);
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url));

            Bundle headers = new Bundle();
            headers.putString(usernameHeader, settings.getAccountUsername());
            intent.putExtra(Browser.EXTRA_HEADERS, headers);

            openInBrowser(getActivity(), intent);
        });


        // manage links
        findToggleRow(R.id.manageLinksPref).setOnClickListener(v -> {
            // Same intent shape as the subscription row, using the manage-links URL.
            String url = ServerConfig.getInstance().getUrl(ServerConfig.Key.MANAGE_LINKS_URL);
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url));

            Bundle headers = new Bundle();
            headers.putString(usernameHeader, settings.getAccountUsername());
            intent.putExtra(Browser.EXTRA_HEADERS, headers);

            openInBrowser(getActivity(), intent);
        });

        // log out
        findToggleRow(R.id.logoutPref).setOnClickListener(v -> {
            // The dialog reference is captured so each button handler can reach its Dialog.
            // Confirming dismisses it and then signs out; cancelling only cancels it.
            final UpDialogFragment d = UpDialogFragment.newInstance();
            d.setTitle(getResources().getString(R.string.settings_summary_signout))
                    .setPositiveButton(getResources().getString(R.string.settings_title_signout),(button -> {
                        d.getDialog().dismiss();
                        SignOutHelper.signOut(getActivity(), true);
                    }))
                    .setNegativeButton(getResources().getString(R.string.cancel), button -> {
                        d.getDialog().cancel();
                    })
                    .setMessage(getResources().getString(R.string.dialog_message_sign_out))
                    .setNegativeContentDescription(getResources().getString(R.string.settings_sign_out_dialog_button_cancel))
                    .setPositiveContentDescription(getResources().getString(R.string.settings_sign_out_dialog_button_sign_out));
            d.show(getActivity().getSupportFragmentManager(), null);
        });

        // Sets the accessibility label read for the sign-out row.
        findToggleRow(R.id.logoutPref).setContentDescription(getString(R.string.settings_sign_out_settings_option));
    }

    private void setupDebugSection() {
        // Visibility is set in both branches, so the layout default does not matter. When hidden,
        // no listeners are attached.
        if (debugEnabled) {
            getView().findViewById(R.id.debugSettingsPane).setVisibility(View.VISIBLE);
            setTitleFromResource(R.id.debugSettingsTitle, R.string.settings_title_debug_settings);

            findToggleRow(R.id.uploadStatusPref).setOnClickListener(v -> {
                if (interactionHandler != null) {
                    interactionHandler.onUploadStatusClicked();
                }
            });

            findToggleRow(R.id.debugSettingsPref).setOnClickListener(v -> {
                if (interactionHandler != null) {
                    interactionHandler.onDebugSettingsClicked();
                }
            });
        }
        else {
            getView().findViewById(R.id.debugSettingsPane).setVisibility(View.GONE);
        }
    }

    private void setupAboutSection() {
        setTitleFromResource(R.id.buildSettingsTitle, R.string.settings_title_about);

        // Each URL row looks up its URL at click time, so ServerConfig values that change after
        // setup are used. Without a handler, a click does nothing.
        findToggleRow(R.id.releaseNotesPref).setOnClickListener(v -> {
            if (interactionHandler != null) {
                interactionHandler.openUrl(
                        ServerConfig.getInstance().getUrl(ServerConfig.Key.LEARN_MORE_URL));
            }
        });
    }

    private void setupSupportSection() {
        findToggleRow(R.id.supportPref).setOnClickListener(v -> {
            if (interactionHandler != null) {
                interactionHandler.openUrl(
                        ServerConfig.getInstance().getUrl(ServerConfig.Key.SUPPORT_URL));
            }
        });

        SettingsToggleRowView feedbackPref = findToggleRow(R.id.feedbackPref);
        // Hidden in the partner flavor; the listener is attached either way.
        feedbackPref.setVisibility(
                BuildConfig.FLAVOR.equals("partner") ? View.GONE : View.VISIBLE);
        feedbackPref.setOnClickListener(v -> {
            if (interactionHandler != null) {
                interactionHandler.onFeedbackClicked();
            }
        });
    }

    private void setupLegalSection() {
        findToggleRow(R.id.thirdPartyNoticesPref).setOnClickListener(v -> {
            if (interactionHandler != null) {
                interactionHandler.openUrl(
                        ServerConfig.getInstance().getUrl(ServerConfig.Key.ATTRIBUTIONS_URL));
            }
        });
        findToggleRow(R.id.tosPref).setOnClickListener(v -> {
            if (interactionHandler != null) {
                interactionHandler.openUrl(
                        ServerConfig.getInstance().getUrl(ServerConfig.Key.TOS_URL));
            }
        });
        findToggleRow(R.id.privacyPolicyPref).setOnClickListener(v -> {
            if (interactionHandler != null) {
                interactionHandler.openUrl(
                        ServerConfig.getInstance().getUrl(ServerConfig.Key.PRIVACY_POLICY_URL));
            }
        });
    }

    private void setupBuildVersion() {
        // The label is filled from the static cache, so later instances do not query the package
        // manager again.
        UpTextView buildVersionPref = findView(R.id.buildVersionPref);
        buildVersionPref.setText(getBuildVersionString());

        // re-hook up easter egg clickage
        buildVersionPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // hide easter egg if we have unlocked easter egg
                if (settings.isDebugOptionsEnabled()) {
                    return;
                }

                // cancel the old toast if exists
                if (toast != null) {
                    // Cancelling the previous toast stops rapid taps from queueing a backlog of
                    // messages.
                    toast.cancel();
                }

                // Starting from 8, taps 1 to 4 are silent. Taps 5, 6 and 7 show "3", "2" and "1
                // more taps". Tap 8 reaches 0 and unlocks.
                tapsRemaining--;
                if (tapsRemaining <= 0) {
                    toast = Toast.makeText(getActivity(),
                            "Congratulations, you are now awesomesauce!", Toast.LENGTH_SHORT);
                    toast.show();
                    // Persists the flag but leaves debugEnabled here unchanged; the host is
                    // notified separately.
                    settings.setDebugOptionsEnabled(true);
                    if (interactionHandler != null) {
                        interactionHandler.onEasterEggUnlocked();
                    }
                }
                else if (tapsRemaining <= 3) {
                    toast = Toast.makeText(getActivity(),
                            tapsRemaining + " more taps to be awesomesauce.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    private String getBuildVersionString() {
        // Built once for the process, for example versionName "3.2.1" becomes "v3.2.1". If the
        // package is not found, the fallback string is appended instead and versionCode becomes
        // -1.
        if (cachedVersion == null) {
            cachedVersion = "v";

            try {
                cachedVersion += getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0).versionName;
                versionCode = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                cachedVersion +=  getString(R.string.settings_summary_build_version);
                versionCode = -1;
            }
        }

        return cachedVersion;
    }
    /**
     * Open ReferralActivity
     */
    private void openReferral() {
        // Track referral entry
        ReferralAnalytics.viewReferralScreen(ReferralAnalytics.Source.SETTINGS);

        // The screen view is recorded with source SETTINGS before the activity starts.
        Intent referralsIntent = new Intent(getContext(), ReferralActivity.class);
        getContext().startActivity(referralsIntent);
    }

    /**
     * Static so ResetPasswordDialog can share it. A null activity, such as a detached fragment,
     * does nothing. A launch failure after a positive handler check is swallowed without an alert.
     */
    private static void openInBrowser(Activity activity, Intent intent) {
        if (activity == null) {
            return;
        }
        if (DocumentIntentLauncher.canHandleIntent(intent, activity)) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // unexpected; ignore and proceed
            }
        }
        else {
            showNoAppsError(activity);
        }
    }

    /**
     * Shows a generic error alert with an OK button, and does nothing when the activity is null.
     */
    private static void showNoAppsError(Activity activity) {
        if (activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        AlertHelper.showAlert(
                activity,
                resources.getString(R.string.error),
                resources.getString(R.string.error_no_apps_available),
                resources.getString(android.R.string.ok));
    }

    /**
     * Callbacks from the settings screen to its host activity
     */
    public interface SkydroidSettingsInteractionHandler {
        /**
         * Call to cause an open URL action
         */
        void openUrl(String url);
        /**
         * Variant that also passes request headers as name/value pairs.
         */
        void openUrl(String url, Map<String, String> headers);

        /**
         * On easter egg unlocked
         */
        void onEasterEggUnlocked();

        /**
         * On upload status clicked
         */
        void onUploadStatusClicked();

        /**
         * On debug settings clicked
         */
        void onDebugSettingsClicked();

        /**
         * On feedback clicked
         */
        void onFeedbackClicked();
    }

    // a list adapter presenting the apps resolved for an intent.
    private class IntentAdapter extends BaseAdapter {
        /**
         * Each row shows the label and icon of the app behind one ResolveInfo from this list.
         */
        private final List<ResolveInfo> resolveInfos;
        private final int itemPadding;


        public IntentAdapter(List<ResolveInfo> resolveInfo) {
            resolveInfos = resolveInfo;
            // Resolved once in the constructor, which needs the fragment attached to reach its
            // resources.
            itemPadding = getResources().getDimensionPixelSize(R.dimen.normal_padding);
        }

        @Override
        public int getCount() {
            return resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return getResolveInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Items are identified by package name hash, so two activities from one package share
            // an id.
            return resolveInfos.get(position).activityInfo.packageName.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApplicationInfo appInfo = getResolveInfo(position).activityInfo.applicationInfo;

            final Activity context = getActivity();
            // A new text view is built on every call; convertView is not reused.
            final UpTextView textView = new UpTextView(context);
            textView.setText(context.getPackageManager().getApplicationLabel(appInfo));
            textView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
            textView.setTextSize(18f);
            textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setBackgroundResource(R.drawable.main_selector);
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    context.getPackageManager().getApplicationIcon(appInfo),
                    null, null, null);
            textView.setCompoundDrawablePadding(itemPadding);
            return textView;
        }

        public ResolveInfo getResolveInfo(int position) {
            return resolveInfos.get(position);
        }
    }

    /**
     * Dialog to reset password
     */
    public static class ResetPasswordDialog extends UpDialogFragment {
        @Override
        protected void onDialogCreated() {
            // Confirming first disables auto sign-in, the legacy password and the PIN. It then
            // dismisses, opens the reset page and finally signs out, so the browser is launched
            // before the session ends.
            setTitle(getString(R.string.dialog_title_reset_password))
                    .setMessage(getString(R.string.dialog_message_reset_password))
                    .setPositiveButton(getString(android.R.string.ok), v -> {
                        SkydroidSettings settings = SkydroidSettings.getInstance();
                        settings.setAutoSignInEnabled(false);
                        settings.clearLegacyPassword();
                        UpPinHelper.setPinEnabled(false);
                        Intent intent = inflateCustomContent();
                        getDialog().dismiss();
                        openInBrowser(getActivity(), intent);
                        SignOutHelper.signOut(getActivity(), true);
                    });
            setNegativeButton(getString(android.R.string.cancel), v -> dismiss());
        }

        private static Intent inflateCustomContent() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK starts the browser in its own task, and TASK_ON_HOME makes leaving that
            // task return to the home screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(
                    ServerConfig.getInstance().getUrl(ServerConfig.Key.RESET_PASSWORD_URL)));
            return intent;
        }

        private static boolean canResetPassword(Activity activity) {
            // Builds the same intent as the confirm button, so the check matches what will
            // actually be launched.
            Intent intent = inflateCustomContent();
            return DocumentIntentLauncher.canHandleIntent(intent, activity);
        }
    }

    private void setupGatewayPref() {
        UpTextView gatewayPref = findView(R.id.gatewayPref);
        // The row is always hidden, but its text is still set, showing "unknown gateway" when no
        // gateway is stored.
        gatewayPref.setVisibility(View.GONE);
        UpGateway gateway = settings.getGateway();
        gatewayPref.setText(gateway == null
                ? "unknown gateway" : gateway.toString());
    }
}
