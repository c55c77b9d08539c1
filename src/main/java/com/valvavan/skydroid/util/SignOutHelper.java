/*
 * Performs sign-out, with local data wiped only when logout is true. An atomic flag allows only
 * one run at a time. A progress dialog is shown when the caller is an Activity, and an AsyncTask
 * then closes the session and clears user data off the main thread. Afterwards it either goes
 * straight back to the login screen or first connects a Google API client to turn off Smart Lock
 * auto sign-in and sign out of Google. returnToLogin clears the flag, so it must be reached before
 * another sign-out can start.
 */
package com.valvavan.skydroid.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidAppState;
import com.valvavan.skydroid.analytics.Analytics;
import com.valvavan.skydroid.auth.LoginActivity;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.SignOutEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.pin.UpPinHelper;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.navigation.ShortcutHelper;
import com.valvavan.skydroid.util.imageloader.cache.DiskPayloadStreamCache;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

public class SignOutHelper {

  // Ensures that only one sign-out runs at a time
  private static final AtomicBoolean signingOut = new AtomicBoolean(false);

  /**
   * Shared between buildApiClient, which creates it, and onConnected, which uses it and then sets
   * it back to null.
   */
  private static GoogleApiClient apiClient;

  // Handler for smart lock
  private static GoogleApiClient.ConnectionCallbacks connectionCallbacks =
      new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
          // Once connected, this turns off credential auto sign-in, signs out of Google, drops the
          // client and only then returns to login.
          Auth.CredentialsApi.disableAutoSignIn(apiClient);
          Auth.GoogleSignInApi.signOut(apiClient);
          apiClient = null;
          returnToLogin();
        }

        @Override
        public void onConnectionSuspended(int reason) {
        }
      };

  private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
      new GoogleApiClient.OnConnectionFailedListener() {
        @Override public void onConnectionFailed(ConnectionResult connectionResult) { }
      };

  /**
   * Shorthand that always asks for Smart Lock auto sign-in to be disabled.
   */
  public static void signOut(Context context, boolean logout) {
    shutDown(context, logout, true);
  }

  public static void shutDown(final Context context, final boolean logout,
                                 final boolean disableSmartLockAutoSignIn) {
    UpLog.logInfo(SignOutHelper.class, "shutDownAsync, logout [" + logout + "], "
        + "disableSmartLockAutoSignIn [" + disableSmartLockAutoSignIn + "]");
    // Only the caller that flips the flag from false to true proceeds. The flag is reset only in
    // returnToLogin.
    if (!signingOut.compareAndSet(false, true)) {
      // sign-out is already in progress, further calls are ignored
      return;
    }

    final ProgressDialog dialog = new ProgressDialog(context);

    // A ProgressDialog needs an Activity window. For other contexts it is created but never shown,
    // and the isShowing check below then skips the dismiss.
    if (context instanceof Activity) {
    dialog.setMessage(context.getResources().getString(R.string.signing_out_loading));
    dialog.setCancelable(false);
    dialog.show();
                                 }

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        if (logout) {
          try {
            // A failure to close the session is only logged, so local data is still cleared.
            SkydroidValvavan.closeSession();
          } catch (Exception e) {
            final String message = String.valueOf(e);
            UpLog.logError(SignOutHelper.class, "Failure while signout : " + message);
          }
        }

        // Does nothing when logout is false, so a plain shutdown keeps tokens, preferences and
        // files.
        clearUserData(context, logout);
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        try {
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
        } catch (Exception ex) {
          UpLog.logError(SignOutHelper.class, "exception while hiding dialog", ex);
        }

        // With no current activity there is nothing to attach a Google client to, so the code
        // returns to login, which then only clears the flag.
        Activity currentActivity = SkydroidAppState.getInstance().getCurrentActivity();
        if (currentActivity == null || !disableSmartLockAutoSignIn) {
          SignOutHelper.returnToLogin();
        } else {
          // The login screen opens later, from onConnected, after the Google sign-out.
          buildApiClient(currentActivity);
        }
      }
    }.executeOnExecutor(SkydroidExecutors.getExecutor());
  }

  private static void buildApiClient(Activity activity) {
    if (activity instanceof FragmentActivity) {
      // An existing client is reused. enableAutoManage ties connecting and disconnecting to the
      // FragmentActivity's lifecycle, so no explicit connect call is made.
      if (apiClient == null) {
        apiClient = new GoogleApiClient.Builder(activity)
            .addConnectionCallbacks(connectionCallbacks)
            .enableAutoManage((FragmentActivity)activity, connectionFailedListener)
            .addApi(Auth.CREDENTIALS_API)
            .addApi(Auth.GOOGLE_SIGN_IN_API)
            .build();
      }
    } else {
      // Activities that are not FragmentActivity cannot auto-manage the client, so Smart Lock is
      // skipped.
      returnToLogin();
    }
  }

  private static void clearUserData(final Context context, final boolean logout) {
    if (logout) {
      // The order is shortcuts, then the account token, notifications and scheduled jobs, and last
      // the full reset of app state and files.
      final ShortcutHelper shortcutHelper = ShortcutHelper.getInstance();
      shortcutHelper.removeAllShortcuts();
      SkydroidSettings.getInstance().clearAccountToken();
      cancelNotifications(context);
      cancelJobs(context);
      resetAppState(context, true);
    }
  }

  public static void returnToLogin() {
    Activity activity = SkydroidAppState.getInstance().getCurrentActivity();
    // Cleared before the activity check, so a new sign-out is allowed even if no screen is open.
    signingOut.set(false);
    if (activity != null) {
      LoginActivity.start(activity);
      // Closes this activity and all below it in the task, so back navigation cannot return to
      // signed-in screens.
      activity.finishAffinity();
      SkydroidEventBus.getInstance().publishAsync(new SignOutEvent());
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void cancelJobs(final Context context) {
    // JobScheduler exists only from API 21, so older devices skip this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      jobScheduler.cancelAll();
    }
  }

  private static void cancelNotifications(final Context context) {
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * Also public for callers outside sign-out. signOut is passed to the upload manager as the
   * suspend reason.
   */
  public static void resetAppState(final Context context, boolean signOut) {
    UpPinHelper.resetDefaultSavedPin(context);
    cancelUploads(context, signOut);
    deleteLocalFiles(context.getApplicationContext());
    Analytics.getInstance().clearData();
    SkydroidSettings.getInstance().clearAllPrefs();
  }

  public static void cancelUploads(Context context, boolean isSignOff) {
    UpUploadManager.getInstance().setSuspended(context, isSignOff);
  }

  private static void deleteLocalFiles(Context context) {
    // Clear the application's cache
    File cacheDir = context.getCacheDir();
    if (cacheDir != null && cacheDir.isDirectory()) {
      // Keeps the logs folder that LogsReporter reads, so diagnostics can still be sent after
      // sign-out.
      File[] children = cacheDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          // keep the logs directory
          return !pathname.getAbsolutePath().endsWith("/logs");
        }
      });
      if (children != null) {
        for (File file : children) {
          if (file.isDirectory()) {
            try {
              FileUtils.deleteDirectory(file);
            } catch (IOException e) {
              UpLog.logWarn(SignOutHelper.class, "Failed to delete cache directory");
              // Saves logcat so the deletion failure can be looked into later.
              ErrorHelper.saveLogcat(context);
            }
          } else {
            try {
              file.delete();
            } catch (Exception e) {
              String absolutePath = file.getAbsolutePath();
              UpLog.logWarn(SignOutHelper.class, "Failed to delete file [" + absolutePath +"]");
              ErrorHelper.saveLogcat(context);
            }
          }
        }
      }
    }

    // Clear files/ (the application's data)
    File dataDir = context.getFilesDir();
    if (dataDir != null && dataDir.isDirectory()) {
      try {
        // Removes the files directory itself as well as everything in it.
        FileUtils.deleteDirectory(dataDir);
      } catch (IOException e) {
        UpLog.logWarn(SignOutHelper.class, "Failed to delete file directory");
        ErrorHelper.saveLogcat(context);
      }
    }

    // The payload stream cache is cleared through its own class rather than by deleting paths
    // here.
    DiskPayloadStreamCache diskPayloadStreamCache =
        new DiskPayloadStreamCache(context);
    diskPayloadStreamCache.clear();
  }

}
