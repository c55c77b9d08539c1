/*
 * Hosts the settings screen in a standalone activity. On a fresh start the intent is routed and
 * onLaunchIntent puts the main settings fragment in the content frame; the fragment's callbacks
 * then push the upload status, debug and web-view screens onto the back stack or open a feedback
 * chooser. Both PIN callbacks switch the PIN lock and then swap the main settings fragment back
 * in.
 */
package com.valvavan.skydroid.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidStandaloneActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.fragments.DebugFragment;
import com.valvavan.skydroid.pin.UpPinHelper;
import com.valvavan.skydroid.settings.fragment.SkydroidSettingsFragment;
import com.valvavan.skydroid.settings.fragment.WebViewFragment;
import com.valvavan.skydroid.upload.UploadFragment;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.ErrorHelper;
import com.venmo.android.pin.PinFragment;

import java.util.Map;

public class SkydroidSettingsActivity extends AbstractSkydroidStandaloneActivity
        implements SkydroidSettingsFragment.SkydroidSettingsInteractionHandler, PinFragment.Listener {
    private static final String TAG = "SkydroidSettingsActivity";
    /**
     * Set once a result has been sent, so later setResultOnce calls are ignored for this activity
     * instance.
     */
    private boolean resultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragments itself, so routing again would
        // replace that restored state.
        if (savedInstanceState == null) {
            routeIntent(getIntent());
        }
    }

    @Override
    protected void setupActionBarView() {
        super.setupActionBarView();
        //assign the listener to the title for back navigation
        getActionBarView().setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Sets the result of this activity, but only if a result has not been set
     * for this session.
     */
    protected void setResultOnce(int resultCode, Intent intent) {
        if (!resultSent) {
            setResult(resultCode, intent);
            resultSent = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onLaunchIntent(Intent intent) {
        // replace drops whatever the frame held, so an earlier screen is discarded rather than
        // stacked.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SkydroidSettingsFragment())
                .commit();
    }

    @Override
    public void initContentView() {
        // The base has set the layout; onCreate routes the intent, on a fresh start only.
    }

    /**
     * Our callbacks for the PinFragment.
     */
    @Override
    public void onValidated() {
        // this is the case where we are turning pin off.
        UpPinHelper.setPinEnabled(false);
        // After a validated PIN, the main settings screen is shown again.
        onEasterEggUnlocked();
    }
    @Override
    public void onPinCreated() {
        // this is the case where we are turning pin on.
        Toast.makeText(this, "Pin lock created", Toast.LENGTH_SHORT).show();
        UpPinHelper.setPinEnabled(true);
        onEasterEggUnlocked();
    }

    @Override
    public void onEasterEggUnlocked() {
        // Shared end point of both PIN callbacks: a fresh settings fragment replaces the frame
        // content, and the back-press listeners are cleared after the swap.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SkydroidSettingsFragment())
                .commit();
        clearOnBackPressedListeners();
    }

    @Override
    public void onUploadStatusClicked() {
        showFragment(new UploadFragment(), true);
    }

    @Override
    public void onDebugSettingsClicked() {
        showFragment(new DebugFragment(), true);
    }

    @Override
    public void openUrl(String url) {
        // The web view gets the bar size plus the status-bar height, both read from DisplayHelper
        // for this activity.
        showFragment(WebViewFragment.newInstance(url,
                DisplayHelper.getInstance().getUpSize(this) + DisplayHelper.getInstance().getStatusBarHeight(this)), true);
    }

    @Override
    public void openUrl(String url, Map<String, String> postParams) {
        showFragment(WebViewFragment.newInstance(url, postParams,
                DisplayHelper.getInstance().getUpSize(this) + DisplayHelper.getInstance().getStatusBarHeight(this)), true);
    }

    @Override
    public void onFeedbackClicked() {
        Intent feedbackIntent = ErrorHelper.createSupportIntent(this, getString(R.string.feedback_title));
        // The support intent gets NEW_TASK and is then wrapped in a chooser titled with the
        // feedback_send string.
        feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(feedbackIntent, getString(R.string.feedback_send)));
    }
}
