/*
 * Receives taps on the permission notification's actions. It removes the notification, then either
 * finishes at once for the cancel action or runs the foreground request for read storage. A grant
 * refreshes uploads on the background executor, and a permanent denial opens the app's system
 * settings page before finishing.
 */
package com.valvavan.skydroid.runtimepermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvavan.skydroid.upload.manager.UploadSettingsChangedManager;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

public class BackgroundPermissionCheckerActivity extends Activity {

    public static String TAG = BackgroundPermissionCheckerActivity.class.getSimpleName();

    /**
     * Intent extra keys shared with BackgroundPermissionChecker, which writes them into both
     * pending intents.
     */
    public static String EXTRA_PERMISSION_NAME = "permission_name";

    public static String EXTRA_PERMISSION_CANCELLED = "permission_cancelled";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permissionName = getIntent().getStringExtra(EXTRA_PERMISSION_NAME);
        // An intent without a permission name has nothing to handle, so the activity finishes
        // before touching the notification.
        if (TextUtils.isEmpty(permissionName)) {
            finish();
            return;
        }
        // The notification is removed for both actions, but the outstanding flag in settings keeps
        // its value.
        BackgroundPermissionChecker.hidePermissionNotification(this);
        boolean cancelled = getIntent().getBooleanExtra(EXTRA_PERMISSION_CANCELLED, false);
        UpLog.info(TAG, "onCreate, cancelled [" + cancelled + "]");

        if (cancelled) {
            finish();
        } else {
            handleIncomePermission(permissionName);
        }
    }

    /**
     * Requests the given permission in the foreground.
     * Only the read storage permission is handled.
     *
     * @param permissionName the name of the permission to request
     */
    private void handleIncomePermission(String permissionName) {
        UpLog.info(TAG, "handleIncomePermission [" + permissionName + "]");
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissionName)) {
            ForegroundPermissionsChecker.Builder.of(this)
                    .setGrantedListener(new ForegroundPermissionsChecker.PermissionGrantedListener() {
                        @Override
                        public void onPermissionGranted() {
                            UpLog.info(TAG, "onPermissionGranted");
                            handlePermissionGranted();
                            finish();
                        }
                    })
                    .setRejectedListener(new ForegroundPermissionsChecker.PermissionRejectedListener() {
                        @Override
                        public void onPermissionRejected(final boolean permanentlyDenied) {
                            UpLog.info(TAG, "onPermissionRejected");
                            // After a permanent denial the system prompt no longer appears, so the
                            // app's settings page is the only place left to grant. A plain denial
                            // just finishes.
                            if (permanentlyDenied) {
                                openAppSettings();
                            }
                            finish();
                        }
                    })
                    .buildAndCheckReadStoragePermission();
        }
    }

    /**
     * The refresh is handed to the background executor, so it does not run inside the grant
     * callback, and finish is called without waiting for it.
     */
    private void handlePermissionGranted() {
        UpLog.debug(TAG, "onPermissionGranted");
        SkydroidExecutors.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                UploadSettingsChangedManager.refreshUploads();
            }
        });
    }

    /**
     * Forces to open the application settings page.
     */
    private void openAppSettings() {
        // The package URI selects this app's own details page among the application settings.
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appSettingsIntent.setData(Uri.parse("package:" + getPackageName()));

        // Open in its own task, kept out of the history and recents
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(appSettingsIntent);
    }
}
