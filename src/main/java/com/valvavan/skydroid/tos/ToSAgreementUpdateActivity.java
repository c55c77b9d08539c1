package com.valvavan.skydroid.tos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.AbstractSkydroidFragment;
import com.valvavan.skydroid.R;

/**
 * Simple activity wraps the Tos Update fragment
 */
public class ToSAgreementUpdateActivity extends AbstractSkydroidBaseActivity {
    private static final String logTag = "ToSAgreementUpdateActivity";

    /**
     * Starts this activity
     *
     * @param context the activity to start from
     */
    public static void start(final Activity context) {
        // A null activity is ignored and nothing starts.
        if (null != context) {
            Intent intent = new Intent(context, ToSAgreementUpdateActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Starts this activity and then finishes the current one.
     *
     * @param context the activity to start from
     */
    public static void startAndFinish(final Activity context) {
        if (null != context) {
            // The new activity is started before the caller finishes. A null caller does neither.
            start(context);
            context.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The screen is locked to portrait. The login layout hosts the fragment.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AbstractSkydroidFragment fragment = ToSAgreementUpdateFragment.newInstance();
        showFragment(fragment, false);
    }
}
