package com.valvavan.skydroid;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.valvavan.skydroid.auth.LoginActivity;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.AppStateEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.pin.UpPinHelper;
import com.valvavan.skydroid.ui.navigation.UpBottomBar;
import com.venmo.android.pin.PinFragment;

/**
 * Base of the signed-in screens: the shared layout (status bar, toolbar, content frame, bottom
 * bar), intent routing, the PIN lock and the multi-choice manager. Signed out, it sends the user to
 * {@link LoginActivity}.
 *
 * Order in onCreate: setupToolbar, registerEventListeners, initContentView (which routes the
 * launch intent to onLaunchIntent).
 */
public abstract class AbstractSkydroidActivity extends AbstractSkydroidBaseActivity
        implements UpMultiChoiceManager.Provider {

    private static final String PIN_FRAGMENT_TAG = "pin_lock";

    /**
     * Gets the result of an activity started for a result.
     */
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * Refreshes the screen's chrome once its content is shown.
     */
    public final class ViewController {
        public void refresh() {
            supportInvalidateOptionsMenu();
        }
    }

    private final ViewController viewController = new ViewController();
    private UpMultiChoiceManager multiChoiceManager;
    private ActivityResultListener activityResultListener;
    private Toolbar toolbar;
    private boolean legacyAppBarMode = true;
    private boolean navigationHidden;
    private boolean eventListenersRegistered;

    private final PinFragment.Listener pinListener = new PinFragment.Listener() {
        @Override
        public void onValidated() {
            hidePinScreen();
        }

        @Override
        public void onPinCreated() {
            UpPinHelper.setPinEnabled(true);
            hidePinScreen();
        }
    };

    /**
     * Back to the foreground with a PIN set: the PIN is asked again.
     */
    private final SkydroidEventListener<AppStateEvent> appStateListener = new SkydroidEventListener<AppStateEvent>() {
        @Override
        public void onEvent(AppStateEvent event) {
            if (!event.getInBackground() && SkydroidValvavan.hasStoredCredentials() && UpPinHelper.isPinEnabled()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPinScreen();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SkydroidValvavan.hasStoredCredentials()) {
            // Signed out: the login screen finishes this activity.
            LoginActivity.start(this);
            return;
        }

        setContentView(R.layout.activity_main);
        multiChoiceManager = new UpMultiChoiceManager(this);

        setupToolbar();
        registerEventListeners();
        initContentView();
    }

    @Override
    protected void onDestroy() {
        if (eventListenersRegistered) {
            SkydroidEventBus.getInstance().unregister(appStateListener, AppStateEvent.class);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        routeIntent(intent);
    }

    /**
     * Shows the content; by default routes the launch intent.
     */
    public void initContentView() {
        routeIntent(getIntent());
    }

    protected void routeIntent(@Nullable Intent intent) {
        if ((intent != null) && !isFinishing()) {
            onLaunchIntent(intent);
        }
    }

    /**
     * Shows what the intent asks for.
     */
    protected void onLaunchIntent(Intent intent) {
    }

    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected void registerEventListeners() {
        SkydroidEventBus.getInstance().register(appStateListener, AppStateEvent.class);
        eventListenersRegistered = true;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public UpMultiChoiceManager getMultiChoiceManager() {
        return multiChoiceManager;
    }

    public ViewController getViewController() {
        return viewController;
    }

    public void setHomeUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    public void hideActionBarContent() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void showActionBarContent() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Legacy mode is the normal tab layout, where the fragments draw their own headers under a
     * hidden action bar; overlays (onboarding, collection details) leave it while they show.
     */
    public void setLegacyAppBarMode(boolean legacy) {
        legacyAppBarMode = legacy;
    }

    @Nullable
    private UpBottomBar getNavigationBar() {
        View bar = findViewById(R.id.bottomBar);
        return (bar instanceof UpBottomBar) ? (UpBottomBar) bar : null;
    }

    /**
     * Hides the bottom bar while it is shown, e.g. while a full-screen pager is open.
     */
    public void hideNavigation() {
        UpBottomBar bar = getNavigationBar();
        if ((bar != null) && (bar.getVisibility() == View.VISIBLE)) {
            bar.hideBar();
            navigationHidden = true;
        }
    }

    /**
     * Shows the bottom bar again after hideNavigation.
     */
    public void showNavigation() {
        UpBottomBar bar = getNavigationBar();
        if ((bar != null) && navigationHidden) {
            bar.showBar();
            navigationHidden = false;
        }
    }

    public void setNavigationEnabled(boolean enabled) {
        UpBottomBar bar = getNavigationBar();
        if (bar != null) {
            for (int i = 0; i < bar.getTabCount(); i++) {
                bar.getTabAtPosition(i).setEnabled(enabled);
            }
        }
    }

    /**
     * Dims the content frame.
     */
    public void setOverlayEnabled(boolean enabled) {
        View content = findViewById(R.id.content_frame);
        if (content instanceof FrameLayout) {
            ((FrameLayout) content).setForeground(enabled ? new ColorDrawable(0x80000000) : null);
        }
    }

    public PinFragment.Listener getPinListener() {
        return pinListener;
    }

    /**
     * Covers the screen with the PIN pad until the PIN is verified. Too many failures sign out.
     */
    public void showPinScreen() {
        if (isFinishing() || (getSupportFragmentManager().findFragmentByTag(PIN_FRAGMENT_TAG) != null)) {
            return;
        }
        View container = findViewById(R.id.pin_container);
        container.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.pin_container, UpPinHelper.createPinVerifyFragment(this, pinListener), PIN_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    private void hidePinScreen() {
        Fragment pinFragment = getSupportFragmentManager().findFragmentByTag(PIN_FRAGMENT_TAG);
        if (pinFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(pinFragment).commitAllowingStateLoss();
        }
        findViewById(R.id.pin_container).setVisibility(View.GONE);
    }

    public void setActivityResultListener(@Nullable ActivityResultListener listener) {
        activityResultListener = listener;
    }

    public void startActivityForResultWithListener(ActivityResultListener listener, Intent intent, int requestCode) {
        setActivityResultListener(listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ActivityResultListener listener = activityResultListener;
        if (listener != null) {
            activityResultListener = null;
            listener.onResult(requestCode, resultCode, data);
        }
    }
}
