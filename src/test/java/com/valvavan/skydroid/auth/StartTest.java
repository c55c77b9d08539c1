/*
 * Checks a signed-out cold start: the Application is a SkydroidApplication, and launching shows
 * LoginActivity on OnboardingSplashFragment with the sign-in text visible.
 */
package com.valvavan.skydroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.host.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start: the Application from the manifest, the launcher, and signed out the login carousel. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {

    @Test
    public void signedOutStartShowsLoginCarousel() throws Exception {
        Accounts.freshInstall();
        // RuntimeEnvironment.getApplication returns the Application that Robolectric built from
        // the manifest, so this checks the declared class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SkydroidApplication);

        Activity shown = Accounts.startApp();

        assertTrue("shown: " + shown, shown instanceof LoginActivity);
        assertEquals(OnboardingSplashFragment.class.getName(), AppLauncher.Host.shownFragment(shown));
        // isShown requires the view and all its ancestors to be visible, not merely present.
        assertTrue(AppLauncher.Host.find(shown, "signin_textView").isShown());
    }
}
