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
import org.robolectric.android.controller.ActivityController;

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
            device();
            Activity shown = start(intent);
            return follow(shown);
        }

        /** What every device has and Robolectric leaves empty: an ANDROID_ID. */
        public static void device() {
            android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
                android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5d1f3a0b9c2e4f60");
            }
            bindableServices();
        }

        /** As the system does: binding to the app's bound services creates them and hands over their binder. */
        private static Application servicesBoundFor;

        private static void bindableServices() {
            Application app = RuntimeEnvironment.getApplication();
            if (servicesBoundFor == app) {
                return;
            }
            servicesBoundFor = app;
            String[] bound = {"com.valvavan.skydroid.music.MediaPlaybackService"};
            for (String name : bound) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(name);
                    ComponentName component = new ComponentName(app, type);
                    android.app.Service service = Robolectric.buildService(type).create().get();
                    shadowOf(app).setComponentNameAndServiceForBindService(component,
                            service.onBind(new Intent(app, type)));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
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
                // As on a device: an activity that finishes in onCreate is not started or resumed.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
                if (!controller.get().isFinishing()) {
                    controller.start().postCreate(null).resume().visible();
                }
                return controller.get();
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
            // From the carousel: "sign in", then "with e-mail", until the e-mail form shows.
            for (int i = 0; i < 3 && find(login, "layoutEditEmailAddress_editText") == null; i++) {
                View signIn = find(login, "signin_textView");
                View next = (signIn != null && signIn.isShown()) ? signIn : find(login, "emailSignInButton");
                next.performClick();
                idle();
            }
            ((EditText) find(login, "layoutEditEmailAddress_editText")).setText(email);
            ((EditText) find(login, "layoutEditPassword_editText")).setText(password);
            find(login, "emailSignInButton").performClick();
            // Sign-in runs in the background: wait for the next screen or the error line.
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || shadowOf(login).peekNextStartedActivity() != null
                    || (hasText(find(login, "signInError")) && isEnabled(find(login, "emailSignInButton"))), 15000);
            return follow(login);
        }

        private static boolean isEnabled(View view) {
            return view != null && view.isEnabled();
        }

        private static boolean hasText(View view) {
            return view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0;
        }

        /** Runs the main looper until the condition holds or the time is up. */
        public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) {
            long end = System.currentTimeMillis() + millis;
            try {
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    if (condition.call()) {
                        return true;
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return false;
        }

        /** A view of the shown screen by its id name. */
        public static View find(Activity activity, String idName) {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            return find(activity.getWindow().getDecorView(), id);
        }

        /** The shown view with the id, searching the top-most views first. */
        private static View find(View view, int id) {
            if (!view.isShown()) {
                return null;
            }
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View found = find(group.getChildAt(i), id);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return view.getId() == id ? view : null;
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
