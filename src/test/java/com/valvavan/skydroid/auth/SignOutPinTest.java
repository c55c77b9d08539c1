/*
 * Checks two ways the signed-in app returns to the login screen: the logout row in settings after
 * its confirm dialog, and five wrong entries on the PIN pad. The PIN test first creates a PIN by
 * placing the create fragment into pin_container and entering the same digits twice. It then ends
 * the process, so the next start puts a verify pad in the same container. reaches walks the chain
 * of started activities until a LoginActivity appears. enter feeds digits one at a time, and
 * pinShown reads what the container holds.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.host.AppLauncher.Host;
import com.valvavan.skydroid.pin.UpPinHelper;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.settings.SkydroidSettingsActivity;
import com.venmo.android.pin.PinFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.engine.LocalCloud;

/** Signing out from settings, and the PIN lock: create, verify at the next start, five failures sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignOutPinTest {

    @Test
    public void signOutFromSettingsWipesStateAndReturnsToLogin() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            MainActivity main = Accounts.signedIn(local);
            Activity settings = Host.run(new Intent(main, SkydroidSettingsActivity.class));
            assertTrue("shown: " + settings, settings instanceof SkydroidSettingsActivity);

            Host.find(settings, "logoutPref").performClick();
            Host.idle();
            // getLatestDialog returns the dialog Robolectric last saw shown, here the confirmation
            // opened by the logout row. The idle before it lets that dialog appear.
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.button_positive).performClick();

            // The wait polls for up to 10 s until stored credentials are gone, and only then
            // checks the activity chain and the token.
            assertTrue(Host.waitFor(() -> !SkydroidValvavan.hasStoredCredentials(), 10000));
            assertTrue(reaches(settings, LoginActivity.class));
            assertFalse(SkydroidValvavan.isSessionActive());
            assertNull(SkydroidSettings.getInstance().getAccountToken());
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    @Test
    public void pinCreatedVerifiedAtNextStartFiveFailuresSignOut() throws Exception {
        LocalCloud local = LocalCloud.start();
        try {
            MainActivity main = Accounts.signedIn(local);
            PinFragment create = UpPinHelper.createPinCreateFragment(main, main.getPinListener());
            // commitNow adds the fragment synchronously, so digits can be entered on the next line
            // without running the looper.
            main.getSupportFragmentManager().beginTransaction().replace(R.id.pin_container, create).commitNow();
            // The same four digits are entered twice, once to choose the PIN and once to confirm
            // it.
            enter(create, "1234");
            enter(create, "1234");
            Host.idle();
            assertTrue(UpPinHelper.isPinEnabled());

            // Next start: the PIN pad covers the main screen until the PIN is verified.
            Accounts.endProcess();
            MainActivity next = (MainActivity) Accounts.startApp();
            PinFragment verify = pinShown(next);
            enter(verify, "1234");
            Host.idle();
            // A correct PIN is expected to remove the pad and leave pin_container empty, so
            // pinShown returns null.
            assertNull(pinShown(next));

            // Five wrong PINs sign out.
            next.showPinScreen();
            Host.idle();
            PinFragment again = pinShown(next);
            // The looper runs after each wrong entry, so each failure is handled before the next
            // one is typed. Five in a row are expected to sign out.
            for (int i = 0; i < 5; i++) {
                enter(again, "9999");
                Host.idle();
            }
            assertTrue(Host.waitFor(() -> !SkydroidValvavan.hasStoredCredentials(), 10000));
            assertTrue(reaches(next, LoginActivity.class));
        } finally {
            Accounts.settle();
            local.stop();
        }
    }

    /** Follows the activities the app starts until one of the type is shown. */
    static boolean reaches(Activity from, Class<? extends Activity> type) {
        // A single-element array holds the current activity because a lambda cannot reassign a
        // local. Each poll replaces it with what Host.follow returns for it, so the walk advances
        // one step per poll until an instance of type is reached or 10 s pass.
        Activity[] shown = {from};
        return Host.waitFor(() -> type.isInstance(shown[0] = Host.follow(shown[0])), 10000);
    }

    private static void enter(PinFragment pin, String digits) {
        for (char c : digits.toCharArray()) {
            pin.enterDigit(c);
        }
    }

    private static PinFragment pinShown(FragmentActivity activity) {
        // Returns null when pin_container holds nothing, and the cast throws if it holds another
        // kind of fragment.
        return (PinFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pin_container);
    }
}
