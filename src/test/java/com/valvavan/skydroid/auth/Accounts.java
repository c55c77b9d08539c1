package com.valvavan.skydroid.auth;

import android.app.Activity;
import android.content.Intent;

import com.valvavan.skydroid.host.AppLauncher;

import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.engine.Cloud;
import standin.engine.LocalCloud;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;

/** Test steps shared by the account tests: start the app, point it at a local cloud, sign up. */
final class Accounts {
    private Accounts() {
    }

    /** Starts the app from its launcher entry, as the device does. */
    static Activity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return AppLauncher.Host.run(launch);
    }

    /** A confirmed account signed in through the login screen; the main screen it opens. */
    static com.valvavan.skydroid.MainActivity signedIn(LocalCloud local) throws Exception {
        createAccount(local, "ada@example.org", "Engine4ever");
        endProcess();
        LoginActivity login = (LoginActivity) startApp();
        useCloud(login, local);
        return toMain(login, AppLauncher.Host.signIn(login, "ada@example.org", "Engine4ever"));
    }

    /** What the debug gateway picker does: the login screen talks to this cloud. */
    static void useCloud(LoginActivity login, LocalCloud local) {
        login.setGateway(new UpGateway(local.endpoint(), local.serviceVersion(), "Custom"));
    }

    /** An account made as the sign-up wizard's last step makes it, confirmed through its mail. */
    static void createAccount(LocalCloud local, String email, String password) throws Exception {
        freshInstall();
        AppLauncher.Host.device();
        SignUpUserInfo info = new SignUpUserInfo("test");
        info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
        info.setName("Ada", "Lovelace");
        info.setEmail(email);
        info.setPassword(password);
        SkydroidValvavan.signUp(new UpGateway(local.endpoint(), local.serviceVersion(), "Custom"), info, null);
        confirm(local.cloud, email);
    }

    /**
     * A fresh install at the start of a test: the settings singleton (built once per JVM) reads this
     * test's application and its empty preferences, and no session of an earlier test is open.
     */
    static void freshInstall() throws Exception {
        settle();
        endProcess();
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.valvavan.skydroid.settings.SkydroidSettings settings = com.valvavan.skydroid.settings.SkydroidSettings.getInstance();
        Class<?> type = settings.getClass();
        set(settings, "context", app);
        set(settings, "defaultPrefs", android.preference.PreferenceManager.getDefaultSharedPreferences(app));
        set(settings, "debugPrefs", app.getSharedPreferences(constant(type, "DEBUG_PREFS_NAME"), 0));
        set(settings, "gcmPrefs", app.getSharedPreferences(constant(type, "GCM_PREFS_NAME"), 0));
        java.lang.reflect.Field listener = type.getDeclaredField("preferenceListener");
        listener.setAccessible(true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(
                (android.content.SharedPreferences.OnSharedPreferenceChangeListener) listener.get(settings));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String constant(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /** Lets the background work of the shown screens finish (and post its results) before the test goes on. */
    static void settle() {
        java.util.concurrent.Executor[] pools = {
            com.valvavan.skydroid.worker.SkydroidExecutors.getBackgroundExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getForegroundExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getDownloadExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getImageLoaderExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getTaskExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getTreeLoadingExecutor(),
            com.valvavan.skydroid.worker.SkydroidExecutors.getSearchExecutor()};
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 5; i++) {
            AppLauncher.Host.idle();
            boolean busy = false;
            for (java.util.concurrent.Executor pool : pools) {
                if (pool instanceof java.util.concurrent.ThreadPoolExecutor) {
                    java.util.concurrent.ThreadPoolExecutor tpe = (java.util.concurrent.ThreadPoolExecutor) pool;
                    busy |= tpe.getActiveCount() > 0 || !tpe.getQueue().isEmpty();
                }
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** What the end of the process does to the signed-in session: its memory goes, the stored settings stay. */
    static void endProcess() throws Exception {
        java.lang.reflect.Method close = SkydroidValvavan.class.getDeclaredMethod("closeSessionInternal", boolean.class);
        close.setAccessible(true);
        try {
            close.invoke(null, false);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A session of an earlier test's application: its network receiver went with that application.
            if (!(e.getCause() instanceof IllegalArgumentException)) {
                throw e;
            }
        }
    }

    /** The main screen the sign-in opens (it may open after the sign-in helper stopped waiting). */
    static com.valvavan.skydroid.MainActivity toMain(Activity login, Activity shown) {
        if (!(shown instanceof com.valvavan.skydroid.MainActivity)) {
            AppLauncher.Host.waitFor(login::isFinishing, 15000);
            shown = AppLauncher.Host.follow(login);
        }
        return (com.valvavan.skydroid.MainActivity) shown;
    }

    static void confirm(Cloud cloud, String email) {
        for (Cloud.Mail mail : cloud.mailTo(email)) {
            Matcher m = Pattern.compile("token=([A-Za-z0-9_-]+)").matcher(mail.body);
            if (m.find()) {
                cloud.confirm(m.group(1));
            }
        }
    }
}
