/*
 * Standalone screen for the referral feature. On creation it reports use of the referral shortcut.
 * Each launch intent shows a new ReferralFragment and refreshes the view controller. The action
 * bar shows the activity title and acts as a back control.
 */
package com.valvavan.skydroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvavan.skydroid.sharing.fragment.ReferralFragment;
import com.valvavan.skydroid.ui.navigation.ShortcutHelper;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;

public class ReferralActivity extends AbstractSkydroidStandaloneActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShortcutHelper.getInstance().reportShortcutUsed(ShortcutHelper.REFERRAL_SHORTCUT_ID);
    }

    @Override
    protected void onLaunchIntent(Intent intent) {
        showFragment(ReferralFragment.newInstance(), false);
        getViewController().refresh();
    }

    @Override
    protected void setupActionBarView() {
        super.setupActionBarView();
        UpActionBarCustomView tv = getActionBarView();
        tv.setText(getTitle());
        // Tapping the title behaves like the system back button, in step with the home-up arrow
        // enabled below.
        tv.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setHomeUpEnabled(true);
    }
}
