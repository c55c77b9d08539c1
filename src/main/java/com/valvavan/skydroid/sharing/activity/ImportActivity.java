/*
 * Short-lived entry point that turns either a share from another app or an in-app import request
 * into work for DocumentImportService, then finishes. onCreate stops early when there are no
 * stored credentials or no network connection. Otherwise it asks for read-storage permission and
 * runs handleIntent only once that is granted. Shares are queued immediately and the user is sent
 * to the main screen. The in-app import action opens a content chooser whose result comes back
 * through onActivityResult, which queues it with the viewId and source that handleIntent kept in
 * fields.
 */
package com.valvavan.skydroid.sharing.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.util.UpLog;

import java.util.ArrayList;

/**
 * Handles any intents from other applications wanting to upload/share data.
 */
public class ImportActivity extends Activity {

    /**
     * Pass this intent action to tell the app to present an import dialog flow.
     */
    public static final String ACTION_IMPORT = "com.valvavan.import.ACTION";

    /**
     * Intent extra for the viewId that this import should be initiated from.
     */
    public static final String VIEW_ID_EXTRA = "viewId";

    /**
     * Intent extra for the source of this import.
     */
    public static final String SOURCE_EXTRA = "source";

    private static final String TAG = "ImportActivity";

    /**
     * Links the chooser launched in handleIntent to its result in onActivityResult.
     */
    private final int REQUEST_CODE_IMPORT = 1001;

    /**
     * Set by handleIntent from the launching intent and read again in onActivityResult after the
     * chooser returns.
     */
    private String viewId = null;
    private AbstractAnalyticsEvent.Source source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each failed check shows a toast and finishes before any permission prompt; the return
        // stops onCreate from going on.
        if (!SkydroidValvavan.hasStoredCredentials()) {
            Toast.makeText(this, getString(R.string.share_needs_login), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!NetworkStateReceiver.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.upload_progress_alert_offline_import), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final Intent intent = getIntent();
        checkPermissionsAndImport(intent);
    }

    /**
     * Rejection, permanent or not, just closes the activity; handleIntent runs only after a grant.
     */
    private void checkPermissionsAndImport(final Intent intent) {
        ForegroundPermissionsChecker.Builder.of(this)
                .setGrantedListener(new ForegroundPermissionsChecker.PermissionGrantedListener() {
                    @Override
                    public void onPermissionGranted() {
                        handleIntent(intent);
                    }
                })
                .setRejectedListener(new ForegroundPermissionsChecker.PermissionRejectedListener() {
                    @Override
                    public void onPermissionRejected(final boolean permanentlyDenied) {
                        finish();
                    }
                })
                .buildAndCheckReadStoragePermission();
    }

    private void handleIntent(final Intent intent) {
        // Get intent, action and MIME type
        final String action = intent.getAction();
        final String type = intent.getType();
        final String sourceString = intent.getStringExtra(SOURCE_EXTRA);
        viewId = intent.getStringExtra(VIEW_ID_EXTRA);
        // A missing source extra defaults to ACTIVITY; a present one is mapped through
        // Source.fromValue.
        if (sourceString != null) {
            source = AbstractAnalyticsEvent.Source.fromValue(sourceString);
        } else {
            source = AbstractAnalyticsEvent.Source.ACTIVITY;
        }

        // Handle invoke from other apps
        if (type != null
                && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
            // Collect the shared stream Uris for the upload service.
            final ArrayList<Uri> additionalUris = new ArrayList<>();

            // A single share carries one Uri extra and a multiple share carries an ArrayList of
            // them. A missing extra leaves the list empty, and the empty list is still queued.
            if (Intent.ACTION_SEND.equals(action)) {
                final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    additionalUris.add(uri);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) &&
                    type != null) {
                UpLog.debug(TAG, "ACTION_SEND_MULTIPLE :: type = " + type);
                final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    additionalUris.addAll(uris);
                }
            }

            // DocumentImportService will handle permissioning and processing the result.
            intent.putParcelableArrayListExtra(DocumentImportService.ADDITIONAL_URIS_EXTRA, additionalUris);
            // For shares from other apps the view id is sent as null; only the chooser path
            // forwards the viewId extra.
            intent.putExtra(DocumentImportService.VIEW_ID_EXTRA, (String) null);
            intent.putExtra(DocumentImportService.SOURCE_EXTRA, source);
            DocumentImportService.enqueue(ImportActivity.this, intent);

            // Return to MainActivity showing the activity feed
            Intent homeIntent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the main
            // screen won't come back to this activity.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            homeIntent.putExtra("com.valvavan.skydroid.showActivityFeed", true);
            startActivity(homeIntent);
            finish();

        } else if (ACTION_IMPORT.equals(action)) {
            // Handle import flow from this app - present a file picker dialog
            final Intent importIntent = new Intent(Intent.ACTION_GET_CONTENT);
            importIntent.putExtra(DocumentImportService.VIEW_ID_EXTRA, viewId);
            // Lets the picker return several files at once, delivered in the result intent that
            // onActivityResult forwards to the service.
            importIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            importIntent.setType("*/*");

            try {
                // The chosen content arrives in onActivityResult under REQUEST_CODE_IMPORT.
                startActivityForResult(
                        Intent.createChooser(importIntent, getString(R.string.menu_import)), REQUEST_CODE_IMPORT);
            } catch (ActivityNotFoundException e) {
                // No application can pick the content; log a warning.
                UpLog.warn(TAG, "No application to handle import action.");
            }
        } else {
            // Any other action, or a send without a MIME type, does nothing but close the
            // activity.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful chooser result carrying data is queued; a cancel or any other request
        // code just finishes.
        if (requestCode == REQUEST_CODE_IMPORT
                && resultCode == Activity.RESULT_OK
                && data != null) {
            data.putExtra(DocumentImportService.VIEW_ID_EXTRA, viewId);
            data.putExtra(DocumentImportService.SOURCE_EXTRA, source);
            DocumentImportService.enqueue(this, data);
        }
        finish();
    }

}
