package com.valvavan.skydroid.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.ThreadChecker;
import com.valvavan.util.UpLog;

import java.io.IOException;

import valvavan.tasks.AbstractTask;
import valvavan.tasks.RegisterForPushNotificationsTask;

/**
 * Utility class for GCM push notifications.
 */
public final class NotificationUtils {
  public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
  private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  /**
   * Firebase tokens use the same sender id as SENDER_ID, while GCM registration uses
   * GCM_SENDER_ID.
   */
  private static final String FIREBASE_SENDER_ID = SENDER_ID;
  private static final String FCM_SCOPE = "FCM";
  private static final int PLAY_SERVICES_REQUEST_CODE = 9000;
  private static final String PREF_REGISTRATION_ID = "registration_id";
  private static final String PREF_APP_VERSION = "appVersion";

  /**
   * Runs synchronously, so the caller must already be off the main thread.
   */
  static void sendFirebaseTokenNow() {
    sendFirebaseToken();
  }

  private static final String TAG = "NotificationUtils";

  private NotificationUtils() {}

  /**
   * Registers only when no registration is stored for the current app version and Play Services is
   * available. Otherwise it does nothing.
   */
  public static void registerForPushIfNeeded(SkydroidValvavan session, Context context) {
    if (!isRegistrationValid(context)) {
      // check to see if we have Google Play Services available.
      if (isPlayServicesAvailable(context)) {
        registerWithGcm(context, session);
      }
    }
  }

  /**
   * Fire-and-forget the sending of the FCM token.
   */
  public static void requestTokenRefresh() {
    // sendFirebaseToken asserts it is off the main thread, and getToken blocks on the network, so
    // this must go through the background executor.
    SkydroidExecutors.getBackgroundExecutor().execute(new Runnable() {
      @Override
      public void run() {
        sendFirebaseTokenNow();
      }
    });
  }

  private static void sendFirebaseToken() {
    ThreadChecker.assertNotOnMainThread();

    SkydroidValvavan.doWithSession((skydroidValvavan, args) -> {
      try {
        String token = FirebaseInstanceId.getInstance().getToken(FIREBASE_SENDER_ID, FCM_SCOPE);
        UpLog.info(TAG, "Successfully got Firebase token");

        // register the token if it is not the one already stored
        if (!SkydroidSettings.getInstance().matchesFcmToken(token)) {
          RegisterForPushNotificationsTask registerForPushNotificationsTask =
              skydroidValvavan.getOperationsManager().registerForPushNotifications(token);
          UpLog.info(TAG, "Successfully registered Firebase token");
          registerForPushNotificationsTask.setContinuation(task -> {
            if(registerForPushNotificationsTask.getState() == AbstractTask.State.SUCCEEDED) {
              // store new token on success
              skydroidValvavan.getSession().setFcmRegistrationId(token);
              SkydroidSettings.getInstance().setFcmToken(token);
            }
          });
        } else {
          // An unchanged token is still set on the session on every call.
          skydroidValvavan.getSession().setFcmRegistrationId(token);
        }
      } catch (IOException e) {
        UpLog.warn(TAG, "Exception while getting and sending Firebase token", e);
      }
      return null;
    });
  }

  /**
   * Check the device to make sure it has the appropriate version of Google
   * Play Services, and display an error dialog if it can be resolved by the user.
   */
  public static void checkPlayServices(Activity activity) {
    final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    final int resultCode = availability.isGooglePlayServicesAvailable(activity);
    // Errors the user cannot resolve only show a toast and let the activity continue.
    if (resultCode != ConnectionResult.SUCCESS) {
      if (availability.isUserResolvableError(resultCode)) {
        final Dialog dialog = availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_REQUEST_CODE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            // Check again after dismiss. If the problem has fixed we can continue.
            final int newResultCode = availability.isGooglePlayServicesAvailable(activity);
            if (newResultCode != ConnectionResult.SUCCESS) {
              // If Play Services is still unavailable after the dialog closes, every activity in
              // this task's affinity is finished.
              activity.finishAffinity();
            }
          }
        });
        dialog.show();
      } else {
        UpLog.info(TAG, "This device is not supported.");
        Toast.makeText(activity, activity.getString(R.string.no_gcm_support), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Check whether Google Play Services are available on the device.
   *
   * @return true if Google Play is available
   */
  private static boolean isPlayServicesAvailable(Context context) {
    final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    final int resultCode = api.isGooglePlayServicesAvailable(context);
    return resultCode == ConnectionResult.SUCCESS;
  }

  private static boolean isRegistrationValid(Context context) {
    final SharedPreferences prefs = getPreferences();
    final String registrationId = prefs.getString(PREF_REGISTRATION_ID, "");
    if (registrationId.isEmpty()) {
      UpLog.info(TAG, "Registration not found.");
      return false;
    }
    // The registration is only valid for the app version it was stored with.
    int registeredVersion = prefs.getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      UpLog.info(TAG, "App version changed.");
      return false;
    }
    return true;
  }

  private static void registerWithGcm(final Context context, SkydroidValvavan session) {
    new AsyncTask() {

      @Override
      protected Object doInBackground(Object[] params) {
        return registerInBackground((Void[]) params);
      }

      @Override
      protected void onPostExecute(Object o) {
        // The result is only a log-style message, and onRegistered ignores it.
        onRegistered((String) o);
      }

      /**
       * Registers the application with GCM servers asynchronously.
       * <p>
       * Stores the registration ID and the app versionCode in the application's
       * shared preferences.
       */
      protected String registerInBackground(Void... params) {
        String msg;
        try {
          final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
          // register blocks on the network, which is why this runs on the background executor.
          final String registrationId = gcm.register(GCM_SENDER_ID);
          msg = "Device registered, registrationId: " + registrationId;

          // Persist the regID - no need to register again.
          storeRegistrationId(context, registrationId);
        } catch (IOException e) {
          // On failure nothing is stored, so the next registerForPushIfNeeded call tries again.
          msg = "Error :" + e.getMessage();
        }
        return msg;
      }

      protected void onRegistered(String msg) {
        // Nothing to do with the result.
      }

    }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);

  }

  /**
   * Stores the registration ID and the app versionCode in the application's shared prefs.
   *
   * @param context  application's context.
   * @param regId registration ID
   */
  private static void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getPreferences();
    int appVersion = getAppVersion(context);
    UpLog.info(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREF_REGISTRATION_ID, regId);
    editor.putInt(PREF_APP_VERSION, appVersion);
    // commit writes synchronously, which is acceptable here since it runs on the background
    // thread.
    editor.commit();
  }

  private static String getStoredRegistrationId(Context context) {
    final SharedPreferences prefs = getPreferences();
    return prefs.getString(PREF_REGISTRATION_ID, null);
  }

  private static SharedPreferences getPreferences() {
    return SkydroidSettings.getInstance().getGcmPrefs();
  }

  /**
   * @return Application's {@code versionCode} from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    // The app's own package always exists, so a lookup failure is surfaced as an unchecked
    // exception.
    try {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

}
