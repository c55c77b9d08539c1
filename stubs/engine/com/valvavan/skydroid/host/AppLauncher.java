// The host's part of starting the app under Robolectric (no Android device here): builds the Application
// from the manifest, starts the launcher activity, runs the main looper, follows the activities the app
// starts, prints what is shown and writes a PNG of the window; for a sign-in it starts the local cloud
// stand-in and works the app's own screens (gateway picker, e-mail sign-in) as a developer would.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.LoginActivity;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.ui.onboarding.OnboardingAnalyticsOptedScreen;
import com.valvavan.skydroid.ui.onboarding.OnboardingModalWelcomeScreen;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import standin.engine.Cloud;
import standin.engine.LocalCloud;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;

/**
 * Starts the app: {@code mvn -B -q test -Dtest=AppLauncher}. With {@code -Dlauncher.email=..}
 * and {@code -Dlauncher.password=..} it also starts the local cloud holding that account (password
 * {@link #ACCOUNT_PASSWORD}), sets the gateway with the login screen's gateway picker, types them
 * into the e-mail sign-in screen, taps sign in and passes the screens a first sign-in shows. The
 * PNG goes to {@code target/} (or {@code -Dlauncher.out=DIR}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /** The password of the account the local cloud holds for {@code launcher.email}. */
    static final String ACCOUNT_PASSWORD = "Engine4ever";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Host.run(launch);

        String email = System.getProperty("launcher.email");
        String password = System.getProperty("launcher.password");
        if (email != null && password != null) {
            LocalCloud local = LocalCloud.shared();
            holdAccount(local, email);
            pickGateway(shown, local.endpoint(), local.serviceVersion());
            shown = Host.signIn(shown, email, password);
            if (shown instanceof LoginActivity) {
                View error = Host.find(shown, "signInError");
                System.out.println("Sign-in error: " + (error == null ? "none" : ((TextView) error).getText()));
            } else {
                shown = firstSignInScreens(shown);
            }
        }

        System.out.println("Activity: " + shown.getClass().getName());
        System.out.println("Fragment: " + Host.shownFragment(shown));
        File png = new File(System.getProperty("launcher.out", "target"), "skydroid-start.png");
        Host.screenshot(shown, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * The account as the local cloud holds it after sign-up and confirmation: signed up through the
     * engine with {@link #ACCOUNT_PASSWORD}, then confirmed by opening the link the cloud mailed.
     */
    private static void holdAccount(LocalCloud local, String email) throws Exception {
        SignUpUserInfo info = new SignUpUserInfo("launcher");
        info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
        info.setName(email.split("@")[0], "");
        info.setEmail(email);
        info.setPassword(ACCOUNT_PASSWORD);
        SkydroidValvavan.signUp(new UpGateway(local.endpoint(), local.serviceVersion(), "Custom"), info, null);
        for (Cloud.Mail mail : local.cloud.mailTo(email)) {
            Matcher link = Pattern.compile("http\\S+/confirm\\?token=\\S+").matcher(mail.body);
            if (link.find()) {
                new URL(link.group()).openStream().close();
            }
        }
    }

    /** As a developer does in a debug build: the carousel's gateway picker, Custom, endpoint and version, Set. */
    private static void pickGateway(Activity login, String endpoint, String version) {
        View picker = login.findViewById(login.getResources().getIdentifier("setGatewayButton", "id", login.getPackageName()));
        picker.setVisibility(View.VISIBLE);
        picker.performClick();
        Host.idle();
        Spinner gateways = shown(login.getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < gateways.getCount(); i++) {
            if ("Custom".equals(String.valueOf(gateways.getItemAtPosition(i)))) {
                gateways.setSelection(i);
            }
        }
        Host.idle();
        ViewGroup fields = (ViewGroup) gateways.getParent();
        ((EditText) fields.getChildAt(fields.indexOfChild(gateways) + 1)).setText(endpoint);
        ((EditText) fields.getChildAt(fields.indexOfChild(gateways) + 2)).setText(version);
        Host.find(login, "button_positive").performClick();
        Host.idle();
    }

    /** The screens a first sign-in shows over the main screen: analytics consent (continue as set), welcome (skip). */
    private static Activity firstSignInScreens(Activity main) throws InterruptedException {
        View window = main.getWindow().getDecorView();
        pass(window, OnboardingAnalyticsOptedScreen.class, R.id.emailSignInButton);
        pass(window, OnboardingModalWelcomeScreen.class, R.id.skipButton);
        return main;
    }

    /** Taps the screen's button once the screen shows, then waits until it is gone. */
    private static void pass(View window, Class<? extends View> screen, int button) throws InterruptedException {
        if (until(() -> shown(window, screen) != null)) {
            shown(window, screen).findViewById(button).performClick();
            until(() -> shown(window, screen) == null);
        }
    }

    /** Runs the main looper and its clock (screens slide in and out) until the condition holds, at most 10 s of it. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The first shown view of the type in the window, or null. */
    private static <T extends View> T shown(View view, Class<T> type) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = shown(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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
