/*
 * Standalone activity that shows one fragment named in its launch intent. startWithFragment stores
 * the fragment's class name in the extras, and onLaunchIntent loads that class by reflection and
 * creates an instance. The instance gets all the extras as its arguments and is shown without a
 * back-stack entry. If the class cannot be found or created, the activity finishes.
 */
package com.valvavan.skydroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvavan.util.UpLog;

public class OneFragmentActivity extends AbstractSkydroidStandaloneActivity {

    private static final String TAG = "OneFragmentActivity";
    private static final String FRAGMENT_CLASS_KEY = "fragment_class";

    @Override
    protected void onLaunchIntent(final Intent intent) {
        // The action bar is hidden, so the fragment supplies the whole screen.
        getSupportActionBar().hide();

        final Bundle extras = intent.getExtras();
        final String fragmentClassName = extras.getString(FRAGMENT_CLASS_KEY);

        UpLog.debug(TAG, "onPinValidated, fragmentClassName [" + fragmentClassName + "]");

        Class<?> fragmentClass = null;
        try {
            // A class that cannot be found is logged, and the activity then finishes below.
            fragmentClass = Class.forName(fragmentClassName);
        }
        catch (ClassNotFoundException e) {
            UpLog.error(TAG, "Unable to find a fragment class", e);
        }

        AbstractSkydroidFragment fragment = null;
        if (fragmentClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor.
                fragment = (AbstractSkydroidFragment) fragmentClass.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e) {
                UpLog.error(TAG, "Unable to instantiate a fragment", e);
            }
        }

        if (fragment == null) {
            // there was an error so just finish the activity
            UpLog.warn(TAG, "could not attach a fragment, therefor just closing the activity");
            finish();
        }
        else {
            // The whole extras bundle, class-name key included, becomes the fragment's arguments.
            fragment.setArguments(extras);
            showFragment(fragment, false);
        }

    }

    public static void startWithFragment(Activity activity,
                                         Class<? extends AbstractSkydroidFragment> fragmentClass,
                                         Bundle extras) {
        UpLog.debug(TAG, "startWithFragment, fragment class [" + fragmentClass + "], bundle [" + extras + "]");

        // A null bundle is replaced; otherwise the caller's own bundle receives the class-name
        // key.
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(FRAGMENT_CLASS_KEY, fragmentClass.getName());

        Intent intent = new Intent(activity, OneFragmentActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

}
