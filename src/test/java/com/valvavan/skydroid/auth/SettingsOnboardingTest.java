package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.host.AppLauncher.Host;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.settings.SkydroidSettingsActivity;
import com.valvavan.skydroid.settings.view.SettingsToggleRowView;
import com.valvavan.skydroid.ui.onboarding.OnboardingAnalyticsOptedScreen;
import com.valvavan.skydroid.ui.onboarding.OnboardingModalWelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.engine.LocalCloud;
import valvavan.UpGateway;
import valvavan.UserData;

/** Onboarding on the feed (analytics consent, welcome modal), the settings screen, upgrade policies. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsOnboardingTest {

    private static MainActivity signedIn(LocalCloud local) throws Exception {
        Accounts.createAccount(local, "ada@example.org", "Engine4ever");
        Accounts.endProcess();
        LoginActivity login = (LoginActivity) Accounts.startApp();
        Accounts.useCloud(login, local);
        return Accounts.toMain(login, Host.signIn(login, "ada@example.org", "Engine4ever"));
    }

    @Test
    public void settingsUploadToggles() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            MainActivity main = signedIn(local);
            Activity settings = Host.run(new Intent(main, SkydroidSettingsActivity.class));
            SkydroidSettings stored = SkydroidSettings.getInstance();

            boolean cellular = stored.isCellularUploadsEnabled();
            ((SettingsToggleRowView) Host.find(settings, "cellularUploadSwitch")).setChecked(!cellular);
            assertEquals(!cellular, stored.isCellularUploadsEnabled());

            ((SettingsToggleRowView) Host.find(settings, "galleryUploadSwitch")).setChecked(true);
            ((SettingsToggleRowView) Host.find(settings, "galleryUploadSwitch")).setChecked(false);
            Host.idle();
            assertFalse(stored.isAutoUploadPhotosEnabled());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void upgradePoliciesRunAtSessionCreation() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            signedIn(local);
            SkydroidSettings stored = SkydroidSettings.getInstance();
            // As an older version left them: an older API on the gateway, an older version code.
            Accounts.endProcess();
            stored.setGateway(new UpGateway(local.endpoint(), "v7"));
            stored.setLastVersionCode(220);

            Activity next = Accounts.startApp();
            assertTrue("shown: " + next, next instanceof MainActivity);
            assertTrue(Host.waitFor(SkydroidValvavan::isSessionActive, 15000));
            assertEquals(local.serviceVersion(), stored.getGateway().getServiceVersion());
            assertEquals(438, stored.getLastVersionCode());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    private static View shown(Activity activity, Class<?> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
