package com.valvavan.skydroid;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.karumi.dexter.Dexter;
import com.valvavan.fw.util.ContentHasher;
import com.valvavan.fw.util.LogHelper;
import com.valvavan.skydroid.analytics.Analytics;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.manager.UploadSettingsChangedManager;
import com.valvavan.skydroid.util.DeviceInfoHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.util.UtiLookup;
import com.valvavan.util.EnvironmentHelper;
import com.valvavan.util.LibraryHelper;
import com.valvavan.util.NativeCrashException;
import com.valvavan.util.NativeCrashHandler;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.IOException;

import ly.img.android.PESDK;

/**
 * Application root for the Valvavan Android application.
 */
public class SkydroidApplication extends MultiDexApplication
{

    public static final String FLAVOR_CANARY = "canary";
    public static final String FLAVOR_SANDISK = "sandisk";
    public static final String FLAVOR_EXTERNAL = "external";
    public static final String FLAVOR_XTREME = "xtreme";

    /**
     * Log tag name
     */
    private final static String TAG = "SkydroidApplication";

    /**
     * HTC's manufacturer name.
     */
    private static final String MANUFACTURER_HTC = "HTC";
    private static final String MODEL_HTC_6525LVW = "HTC6525LVW";
    private static final String MODEL_HTC_ONE_M8_VZW = "HTCOneM8vzw";

    /**
     * The singleton instance of this application.
     */
    private static SkydroidApplication instance;

    /**
     * The process start time in milliseconds.
     */
    private static long startTimeMillis = System.currentTimeMillis();

    public SkydroidApplication()
    {
        // Assigned in the constructor, so getInstance works before onCreate, for example during
        // attachBaseContext.
        instance = this;
    }

    /**
     * Returns true if the current device does not work properly with the API we are using to
     * checksum files.
     *
     * @return true if the current device does not work properly with the API we are using to
     * checksum files.
     */
    private static boolean isProblematicDevice()
    {
        // Matches the listed device only when both the device and the model match. For the listed
        // manufacturer, any model starting with "xt" in any case matches, and a null model never
        // matches.
        if ("hammerhead".equalsIgnoreCase(Build.DEVICE) && "Nexus 5".equalsIgnoreCase(Build.MODEL)) {
            return true;
        }
        if ("motorola".equalsIgnoreCase(Build.MANUFACTURER) &&
                Build.MODEL != null &&
                Build.MODEL.toLowerCase().startsWith("xt")) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        // The strict mode and log level are set before super.onCreate, so they apply from the very
        // start of startup logging.
        UpLog.enableStrictMode();
        UpLog.setLevel(5);
        super.onCreate();
        UpLog.debug(TAG, "onCreate: start: " + Build.MODEL + ": " + Build.DEVICE + ": " + Build.PRODUCT);
        UtiLookup.setAppContext(this);

        if (isProblematicDevice()) {
            // Flagged devices hash content with ContentHasher's slow mode.
            ContentHasher.enableSlowMode();
        }

        try {
            File cacheDir = new File(getCacheDir(), "ArtistArtworkCache");
            // Cap is 10 * 1024 * 1024 = 10,485,760 bytes. If installation fails, the failure is
            // logged and startup continues without the cache.
            HttpResponseCache.install(cacheDir, 10 * 1024 * 1024L);
        } catch (IOException e) {
            UpLog.info(TAG, "HTTP response cache installation failed:" + e);
        }

        final boolean htc = MANUFACTURER_HTC.equals(DeviceInfoHelper.getManufacturer());
        // The first model is matched on the model name, the second on the product name. Both
        // require the manufacturer check to pass.
        if (htc && (MODEL_HTC_6525LVW.equals(DeviceInfoHelper.getModel())
                || MODEL_HTC_ONE_M8_VZW.equals(DeviceInfoHelper.getProduct()))) {
            // Use the default crash handler on these HTC phones.
            LibraryHelper.load();
        } else {
            // Install a native crash handler that rethrows native crashes on the UI thread.
            LibraryHelper.load(new NativeCrashHandler.Handler() {
                @Override
                public void onCrash(final String message)
                {
                    UpLog.logError(this, "Got native crash: " + message);
                    final NativeCrashException crashException = new NativeCrashException(message);

                    // The native crash is rethrown as a Java exception on the UI thread. It then
                    // reaches the default uncaught handler installed below, which cancels
                    // notifications.
                    UiThreadHelper.getInstance().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            throw crashException;
                        }
                    });
                    try {
                        // Blocks the crashing native thread for 1,000,000 ms (about 16.7 minutes)
                        // so it does not return while the UI thread throws. An interruption ends
                        // the wait silently.
                        Thread.sleep(1000000);
                    } catch (InterruptedException e) {
                    }
                }
            });
        }

        LogHelper.setLogLevel(5);
        EnvironmentHelper.setFilesDir(getFilesDirPath());
        // Registered in Application.onCreate, which runs before any activity is created, so no
        // activity start is missed.
        registerActivityLifecycleCallbacks(SkydroidAppState.getInstance());

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications still shown from an earlier process.
        notificationManager.cancelAll();
        SkydroidApplication.installExceptionHandler(this);
        this.logDeviceInfo();

        UploadSettingsChangedManager.registerListeners();

        // Incremented on every process start, not on each sign-in.
        SkydroidSettings.getInstance().incrementNumLogins();

        //Set the static instance of Analytics
        Analytics.init(this);

        //Initialize Dexter
        Dexter.initialize(this);

        //Initialize and activate PESDK.
        PESDK.init(this, "PESDK_LICENSE");

        FacebookSdk.sdkInitialize(getApplicationContext());
        //Init App Event Logger For Facebook
        AppEventsLogger.activateApp(this);
        StethoWrapper.install(this);
        UpLog.debug(TAG, "onCreate: end");
    }

    @Override
    public void onTerminate()
    {
        UpLog.debug(TAG, "onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        UpLog.debug(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        UpLog.debug(TAG, "onTrimMemory: level: " + level);
        super.onTrimMemory(level);
    }

    /**
     * Obtains an instance of this class.
     */
    public static SkydroidApplication getInstance()
    {
        Preconditions.checkNotNull(instance);
        return instance;
    }

    /**
     * Returns the system time in milliseconds when this application was started.
     *
     * @return The system start time.
     */
    public static long getStartTimeMillis()
    {
        return startTimeMillis;
    }

    /**
     * Resets the cached startTimeMillis value to the current time.
     */
    public static void resetStartTime()
    {
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Log information about the device this process is running on.
     */
    private void logDeviceInfo()
    {
        UpLog.debug(TAG, "Manufacturer: " + DeviceInfoHelper.getManufacturer());
        UpLog.debug(TAG, "Model: " + DeviceInfoHelper.getModel());
        UpLog.debug(TAG, "display: " + DeviceInfoHelper.getDisplay());
        UpLog.debug(TAG, "user: " + DeviceInfoHelper.getUser());
        UpLog.debug(TAG, "product: " + DeviceInfoHelper.getProduct());
        UpLog.debug(TAG, "serial: " + DeviceInfoHelper.getSerial());
    }

    /**
     * Gets the absolute path of the files directory.
     */
    private String getFilesDirPath()
    {
        final String filesDir;
        filesDir = getFilesDir().getAbsolutePath();

        UpLog.logInfo(this, "Using files dir: " + filesDir);
        return filesDir;
    }

    /**
     * Installs an exception handler for all threads.
     */
    private static void installExceptionHandler(final Context context)
    {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new SkydroidApplication.SkydroidExceptionHandler(context,
                defaultHandler));
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Cancels all notifications when a fatal exception escapes uncaught, then passes
     * the exception on to the previous default handler.
     */
    private static class SkydroidExceptionHandler implements
            Thread.UncaughtExceptionHandler
    {
        private final Thread.UncaughtExceptionHandler defaultHandler;
        private final NotificationManager notificationManager;

        public SkydroidExceptionHandler(final Context context,
                                        final Thread.UncaughtExceptionHandler defaultHandler)
        {
            this.defaultHandler = defaultHandler;
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception)
        {
            UpLog.error(TAG, "FatalException", exception);
            // Notifications are cancelled before passing on, because the default handler normally
            // ends the process.
            notificationManager.cancelAll();

            // With no previous handler, the exception is only logged and notifications are
            // cancelled.
            if (null != defaultHandler) {
                defaultHandler.uncaughtException(thread, exception);
            }
        }
    }

    /**
     * Reads the target SDK version from the application's manifest.
     *
     * @param context - used to get access to the OS through its PackageManager
     * @return the targetSDK of the applications Android manifest, or -1 if it cannot be read
     */
    private static int getTargetSdkVersion(final Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        // Stays -1 when the package info cannot be read.
        int targetSDKVersion = -1;

        try {
            final ApplicationInfo applicationInfo
                    = packageManager.getApplicationInfo(context.getPackageName(), 0);

            if (null != applicationInfo) {
                targetSDKVersion = applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            UpLog.warn(TAG, "not able to get targetSDK", e);
        }

        UpLog.debug(TAG, "targetSDK [" + targetSDKVersion + "]");
        return targetSDKVersion;
    }

    public static boolean isStoreRelease()
    {
        if (FLAVOR_EXTERNAL.equals(FLAVOR_SANDISK)) {
            return BuildConfig.BUILD_VARIANT.equals("unsignedStoreRelease");
        } else {
            return BuildConfig.BUILD_VARIANT.equals("storeRelease");
        }
    }
}
