/*
 * Entry point for content picks: an ACTION_GET_CONTENT launch shows GallerySelectionFragment and
 * limits the multi-choice manager to one selection, while a null or other intent shows an error
 * toast and finishes at once.
 */
package com.valvavan.skydroid.selection;

import android.content.Intent;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidStandaloneActivity;
import com.valvavan.skydroid.R;

public class SelectionActivity extends AbstractSkydroidStandaloneActivity {

    @Override
    protected void onLaunchIntent(Intent launchIntent) {

        if (launchIntent != null && Intent.ACTION_GET_CONTENT.equals(launchIntent.getAction())) {
            launchSelectionFragment();
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void launchSelectionFragment() {
        showFragment(new GallerySelectionFragment(), false);
        // Allow only a single selection
        getMultiChoiceManager().setSelectionCount(1);
    }
}
