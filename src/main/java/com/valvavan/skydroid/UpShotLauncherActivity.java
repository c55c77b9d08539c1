package com.valvavan.skydroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.valvavan.skydroid.auth.AuthManager;
import com.valvavan.skydroid.auth.LoginActivity;
import com.valvavan.skydroid.events.EventBus;
import com.valvavan.skydroid.floating.core.ClusterTracker;
import com.valvavan.skydroid.floating.core.FloatingEventMessage;
import com.valvavan.skydroid.settings.AppSettings;
import com.valvavan.skydroid.startup.AppStartupTasks;
import com.valvavan.skydroid.tasks.TaskScheduler;
import com.valvavan.util.AppLog;
import com.valvavan.util.ArgChecks;

import java.util.List;

import valvavan.hapi.UpViewId;

public class UpShotLauncherActivity extends Activity {
  private static final String TAG = UpShotLauncherActivity.class.getSimpleName();
  private static final String GOOGLE_CAMERA_PACKAGE = "com.google.android.GoogleCamera";
  private static final String OPEN_CAMERA_PACKAGE = "net.sourceforge.opencamera";

  private static final String HTC_CAMERA_PACKAGE = "com.htc.camera";
  private static final String SAMSUNG_CAMERA_PACKAGE = "com.sec.android.app.camera";

  /**
   * Optional: We set this if we want to direct a shot to a specific view.
   */
  public static final String EXTRA_VIEW_ID = "extra_upshot_launcher_view_id";

  /**
   * When this extra is true (startCamera sets it), onCreate skips the startup tasks. When it is
   * absent (as with startCameraForView), they run.
   */
  private static String launchCameraFlagKey = "LAUNCH_CAMERA_FLAG";

  /**
   * Request code that onActivityResult matches before re-checking the overlay permission.
   */
  public static int REQUEST_OVERLAY_PERMISSION = 1234;

  /**
   * Both the dialog button and any dismissal finish this activity, so it never stays open behind
   * the permission dialog.
   */
  private DialogInterface.OnClickListener neutralClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface v, int code) {
      finish();
    }
  };

  private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      finish();
    }
  };

  private boolean launchedFromNewIntent = false;

  Runnable pendingLaunchTask = new Runnable() {
    @Override
    public void run() {
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppSettings.getInstance().recordUpShotLaunch();

    if (shouldLaunchCamera()) {
      AppStartupTasks.run();
    }
  }

  protected void showOverlayPermissionDialog() {
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.alloverlaydialogtitle))
        .setMessage(getString(R.string.alloverlaydialogmessage))
        .setCancelable(true)
        .setNeutralButton(getString(R.string.dialogok), neutralClickListener)
        .setOnDismissListener(dismissListener)
        .show();
  }

  private boolean needsOverlayPermission() {
    // Before API 23 this always returns false, because there is no runtime overlay permission to
    // ask for.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext());
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
                                  final Intent data) {
    // Only the overlay request is handled. Any other result is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (requestCode == REQUEST_OVERLAY_PERMISSION) {
        if (needsOverlayPermission()) {
          showOverlayPermissionDialog();
        } else {
          launchAfterLoginCheck();
        }
      }
    }
  }

  private boolean shouldLaunchCamera() {
    return !getIntent().getBooleanExtra(launchCameraFlagKey, false);
  }

  /**
   * Handles a new Intent delivered to this already running Activity.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // set our activity's intent to this one
    setIntent(intent);

    // Runs after setIntent, so handleLaunchIntent reads the extras of the new intent rather than
    // the first one.
    launchedFromNewIntent = true;
    if (needsOverlayPermission()) {
      showOverlayPermissionDialog();
    } else {
      launchAfterLoginCheck();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume, including the return from LoginActivity, so the launch is retried
    // each time this activity comes to the foreground, except the resume that follows onNewIntent.
    if (launchedFromNewIntent) {
      launchedFromNewIntent = false;
    } else if (needsOverlayPermission()) {
      showOverlayPermissionDialog();
    } else {
      launchAfterLoginCheck();
    }
  }

  /**
   * Verifies that the user is logged in before continuing, otherwise shows the login screen.
   */
  private void launchAfterLoginCheck() {
    if (AuthManager.isLoggedIn()) {
      handleLaunchIntent();
    } else {
      LoginActivity.start(this);
    }
  }

  private void handleLaunchIntent() {
    // A null view id means a plain shot with no target view. The tracker and settings keep
    // whatever view they held before.
    String valvavanViewId = getIntent().getStringExtra(EXTRA_VIEW_ID);
    if (valvavanViewId != null) {
      UpViewId viewId = UpViewId.createFromString(valvavanViewId);
      ClusterTracker.getInstance().setViewId(viewId);
      AppSettings.getInstance().setShotViewId(viewId);
      EventBus.getInstance().post(new FloatingEventMessage());
    }

    launchCameraCapture(valvavanViewId);

    // 0 is the default, meaning the launch did not come from a notification, so nothing is
    // cancelled.
    int notificationId = getIntent().getIntExtra("gcm_notif_id", 0);
    if(notificationId != 0) {
      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationId);
    }
  }

  /**
   * Given a set of possible camera apps to launch, settle on one and launch
   * it to take a picture.
   *
   * @param matchingCameraIntents
   */
  private void selectAndLaunchCamera(List<ResolveInfo> matchingCameraIntents) {
    // The caller must pass at least one candidate. get(0) below relies on this.
    ArgChecks.checkArgument(!matchingCameraIntents.isEmpty(), "matching camera intents empty");
    String pkgName, activityName;
    // default to first camera intent, will use this if Google Camera not found
    pkgName = matchingCameraIntents.get(0).activityInfo.packageName;
    activityName = matchingCameraIntents.get(0).activityInfo.name;

    // Google Camera wins and stops the scan. Open Camera is taken when seen, but the scan goes on
    // so a later Google Camera still replaces it. For example, [A, OpenCamera, GoogleCamera] picks
    // GoogleCamera, and [A, OpenCamera] picks OpenCamera.
    if (matchingCameraIntents.size() > 1) {
      // multiple camera apps
      for (ResolveInfo cameraIntent : matchingCameraIntents) {
        if (GOOGLE_CAMERA_PACKAGE.equals(cameraIntent.activityInfo.packageName)) {
          pkgName = cameraIntent.activityInfo.packageName;
          activityName = cameraIntent.activityInfo.name;
          break;
        } else if (OPEN_CAMERA_PACKAGE.equals(cameraIntent.activityInfo.packageName)) {
          pkgName = cameraIntent.activityInfo.packageName;
          activityName = cameraIntent.activityInfo.name;
        }
      }
    }

    // The choice is remembered so the next launch reuses it while it is still installed.
    AppSettings.getInstance().setLastCameraPackage(pkgName);
    AppSettings.getInstance().setLastCameraActivity(activityName);

    startAndFinish(buildComponentIntent(pkgName, activityName));
  }

  /**
   * Launches a camera app to take a picture, preferring the last used one.
   */
  private void launchCameraCapture(String valvavanViewId) {
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    try {
      List<ResolveInfo> possibleCameraIntents = getPackageManager().queryIntentActivities(cameraIntent, 0);
      // With no camera app, nothing is launched and this activity is not finished here. The
      // follow-up task is still posted.
      if (!possibleCameraIntents.isEmpty()) {

        String lastPackageName = AppSettings.getInstance().getLastCameraPackage();
        String lastActivityName = AppSettings.getInstance().getLastCameraActivity();

        // without a stored package or activity, pick one of the candidates
        if (null == lastActivityName || null == lastPackageName) {
          selectAndLaunchCamera(possibleCameraIntents);
        } else {
          // verify that possibleCameraIntents contains an entry for this last
          // package name / activity name pair
          boolean foundMatchingEntry = false;
          for (ResolveInfo camIntent : possibleCameraIntents) {
            if (lastPackageName.equals(camIntent.activityInfo.packageName)
                && lastActivityName.equals(camIntent.activityInfo.name)) {
              foundMatchingEntry = true;
              break;
            }
          }

          // The stored pair is used only if it is still among the resolved candidates. For
          // example, once that app is uninstalled, a new choice is made and stored.
          if (foundMatchingEntry) {
            startAndFinish(buildComponentIntent(lastPackageName, lastActivityName));
          } else {
            selectAndLaunchCamera(possibleCameraIntents);
          }
        }
      }

      // Posted after the camera has been started, with a one-second delay.
      TaskScheduler.getInstance().postDelayed(new LaunchFollowUpTask(this, valvavanViewId), 1000L);

    } catch (Exception e) {
      AppLog.error(TAG, "Unable to launch camera: " + e);
      Toast.makeText(this, getString(R.string.shot_creation_issue_launch_failed), Toast.LENGTH_LONG)
          .show();
    }
  }

  private void startAndFinish(Intent startIntent) {
    startActivity(startIntent);
    finish();
  }

  /**
   * Builds a launcher Intent for the given package and activity names.
   *
   * compare with {@link #buildLauncherIntent(ResolveInfo)} which builds
   * the same Intent from a {@link ResolveInfo} object.
   */
  private Intent buildComponentIntent(String pkgName, String activityName) {
    Intent startIntent = new Intent();
    ComponentName componentName = new ComponentName(pkgName, activityName);
    startIntent.setComponent(componentName);
    startIntent.setAction(Intent.ACTION_MAIN);
    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    startIntent.addCategory(Intent.CATEGORY_DEFAULT);

    return startIntent;
  }

  /**
   * Builds a launcher Intent for an Activity returned by a package manager query.
   *
   * compare with {@link #buildComponentIntent(String, String)} which builds
   * Intent from package name and class name.
   */
  private Intent buildLauncherIntent(ResolveInfo newLaunchInfo) {
    Intent startIntent = new Intent();
    ComponentName componentName = new ComponentName(
        newLaunchInfo.activityInfo.packageName, newLaunchInfo.activityInfo.name);
    startIntent.setComponent(componentName);
    startIntent.setAction(Intent.ACTION_MAIN);
    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    startIntent.addCategory(Intent.CATEGORY_DEFAULT);

    return startIntent;
  }

  /**
   * Convenience method to instantiate and start this Activity in a new, cleared task.
   *
   * @param context
   */
  public static void startCamera(Context context) {
    final Intent launchIntent = new Intent(context, UpShotLauncherActivity.class);
    // make a new task and clear any existing one
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    launchIntent.putExtra(launchCameraFlagKey, true);
    context.startActivity(launchIntent);
  }

  /**
   * Convenience method to start this activity after choosing a view ID to add
   * a new Upshot to.
   *
   * @param context
   */
  public static void startCameraForView(Context context,
                                        UpViewId viewId) {
    final Intent launchIntent = new Intent(context, UpShotLauncherActivity.class);
    launchIntent.putExtra(EXTRA_VIEW_ID, viewId.getAsString());
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(launchIntent);
  }
}
