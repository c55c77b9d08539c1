// The host's part of starting the app under Robolectric (no Android device here): builds the Application
// from the manifest, starts the launcher activity, runs the main looper, follows the activities the app
// starts, prints what is shown and writes a PNG of the window.
package com.valvavan.skydroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: {@code mvn -B -q test -Dtest=AppLauncher}. With {@code -Dlauncher.email=..}
 * and {@code -Dlauncher.password=..} it also types them into the e-mail sign-in screen and taps
 * sign in. The PNG goes to {@code target/} (or {@code -Dlauncher.out=DIR}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Host.run(launch);

        String email = System.getProperty("launcher.email");
        String password = System.getProperty("launcher.password");
        if (email != null && password != null) {
            shown = Host.signIn(shown, email, password);
        }

        System.out.println("Activity: " + shown.getClass().getName());
        System.out.println("Fragment: " + Host.shownFragment(shown));
        File png = new File(System.getProperty("launcher.out", "target"), "skydroid-start.png");
        Host.screenshot(shown, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** What the device would do: start activities, run the main looper, wait for background work. */
    public static final class Host {
        private Host() {
        }

        /** Starts the intent's activity and then each activity the shown one starts, as the system does. */
        public static Activity run(Intent intent) {
            Activity shown = start(intent);
            return follow(shown);
        }

        /** Starts every activity the app asked for since the last call; returns the one on top. */
        public static Activity follow(Activity shown) {
            Application app = RuntimeEnvironment.getApplication();
            for (int i = 0; i < 20; i++) {
                idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(shown).getNextStartedActivity();
                }
                if (next == null) {
                    break;
                }
                ComponentName component = next.getComponent();
                if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                    System.out.println("Not started (outside the app): " + next);
                    continue;
                }
                shown = start(next);
            }
            idle();
            return shown;
        }

        @SuppressWarnings("unchecked")
        private static Activity start(Intent intent) {
            try {
                Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                return Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Runs the main looper until background work has settled (AsyncTasks, executors). */
        public static void idle() {
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                SystemClock.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(Looper.getMainLooper()).isIdle() && i > 3) {
                    break;
                }
            }
        }

        /** The fragment shown in the content frame, or the last added one. */
        public static String shownFragment(Activity activity) {
            if (!(activity instanceof FragmentActivity)) {
                return "none";
            }
            Fragment shown = null;
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    shown = f;
                }
            }
            return shown == null ? "none" : shown.getClass().getName();
        }

        /** Types into the e-mail sign-in screen and taps sign in, as a user would. */
        public static Activity signIn(Activity login, String email, String password) {
            View signIn = find(login, "signin_textView");
            if (signIn != null && signIn.isShown()) {
                signIn.performClick();
                idle();
            }
            ((EditText) find(login, "layoutEditEmailAddress_editText")).setText(email);
            ((EditText) find(login, "layoutEditPassword_editText")).setText(password);
            find(login, "emailSignInButton").performClick();
            return follow(login);
        }

        /** A view of the shown screen by its id name. */
        public static View find(Activity activity, String idName) {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            View root = activity.getWindow().getDecorView();
            View found = null;
            for (View v : root.getTouchables()) {
                if (v.getId() == id) {
                    found = v;
                }
            }
            return found != null ? found : root.findViewById(id);
        }

        public static void screenshot(Activity activity, File png) throws IOException {
            View decor = activity.getWindow().getDecorView();
            int width = Math.max(decor.getWidth(), 1);
            int height = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
