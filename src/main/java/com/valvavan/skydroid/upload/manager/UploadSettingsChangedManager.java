/*
 * Reacts to changes of two upload settings published on the app event bus. A cellular-upload
 * change writes one network flag onto the camera, manual and auto uploads and then refreshes
 * uploading. An auto-upload-photos change starts or cancels gallery uploading, schedules or
 * cancels the content URI job on Android N and later, and resets the gallery start time.
 * registerListeners must run before either listener sees an event; refreshUploads and
 * resumeUploadsIfAllowed are shared by the listeners and also callable directly, reading current
 * state from SkydroidSettings each time.
 */
package com.valvavan.skydroid.upload.manager;

import android.content.Context;
import android.os.Build;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.settings.SettingChangedEvent;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.UriChangeJobService;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.UpLog;

public class UploadSettingsChangedManager {
    private static final String TAG = "UploadSettingsChangedManager";

    private static final long CHECK_DELAY_MILLIS = 30000L;

    /**
     * Kept in a static final field so the listener stays reachable while the class is loaded,
     * since registerListeners hands it to registerWeak.
     */
    private static final SkydroidEventListener<SettingChangedEvent.CellularUpload>
            cellularUploadListener =
            new SkydroidEventListener() {

                @Override
                public void onEvent(SkydroidEvent event) {
                    onCellularUploadChanged((SettingChangedEvent.CellularUpload) event);
                }

                public void onCellularUploadChanged(SettingChangedEvent.CellularUpload setting) {
                    boolean cellular = setting.getValue();
                    UpLog.debug(TAG, "CellularUpload setting changed: " + cellular);
                    Context context = SkydroidApplication.getInstance();

                    // The flag is 3 when cellular uploads are turned on and 1 otherwise, and the
                    // same value is then written to the three application ids, each built as
                    // package name plus "." plus the upload type.
                    int cellularFlag = cellular
                            ? 3
                            : 1;

                    // Apply the network flags to all uploads of each application id.

                    // Camera uploads
                    String applicationId = context.getApplicationContext().getPackageName()
                            + "." + UploadInfo.Type.CAMERA;
                    // Each call covers only the uploads whose application id matches, so each of
                    // the three types needs its own call.
                    UpUploadManager.getInstance()
                            .setNetworkFlagsByApplication(
                                    context, cellularFlag, applicationId);

                    // Manual uploads
                    applicationId = context.getApplicationContext().getPackageName()
                            + "." + UploadInfo.Type.MANUAL;
                    UpUploadManager.getInstance()
                            .setNetworkFlagsByApplication(
                                    context, cellularFlag, applicationId);

                    // Auto uploads
                    applicationId = context.getApplicationContext().getPackageName()
                            + "." + UploadInfo.Type.AUTO;
                    UpUploadManager.getInstance()
                            .setNetworkFlagsByApplication(
                                    context, cellularFlag, applicationId);

                    // resumes uploads and starts or stops gallery uploading.
                    refreshUploads();
                }
            };


    private static final SkydroidEventListener<SettingChangedEvent.AutoUploadPhotos>
            autoUploadPhotosListener =
            new SkydroidEventListener() {

                @Override
                public void onEvent(SkydroidEvent event) {
                    onAutoUploadPhotosChanged((SettingChangedEvent.AutoUploadPhotos) event);
                }

                // The gallery start time is reset on every change, on or off, so it always records
                // the latest toggle.
                public void onAutoUploadPhotosChanged(SettingChangedEvent.AutoUploadPhotos setting) {
                    boolean show = setting.getValue();
                    UpLog.debug(TAG, "Autoupload setting changed: " + show);

                    // Turning the setting on runs refreshUploads, which with the setting on also
                    // starts a media scan; turning it off cancels all gallery uploads instead.
                    if (show) {
                        refreshUploads();
                    } else {
                        GalleryUploadManager.getInstance().cancelAll();
                    }

                    // The content URI job is scheduled or cancelled only on API level 24 and
                    // later; older versions skip this step entirely.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (show) {
                            UriChangeJobService.scheduleContentUriJob(
                                    SkydroidApplication.getInstance());
                        } else {
                            UriChangeJobService.cancelContentUriJob(
                                    SkydroidApplication.getInstance());
                        }
                    }

                    // whenever the user changes this setting, we want to reset the start time.
                    SkydroidSettings.getInstance().setGalleryStartTime(System.currentTimeMillis());
                }
            };

    private UploadSettingsChangedManager() {
    }

    /**
     * Both listeners are registered for their own event class only, so other setting changes never
     * reach them.
     */
    public static void registerListeners() {
        UpLog.debug(TAG, "Registering UploadSettingsChangedListeners");
        SkydroidEventBus.getInstance().registerWeak(cellularUploadListener,
                SettingChangedEvent.CellularUpload.class);
        SkydroidEventBus.getInstance().registerWeak(autoUploadPhotosListener,
                SettingChangedEvent.AutoUploadPhotos.class);

        // just to create them.
        GalleryUploadManager.getInstance();
        UploadGroupManager.getInstance();

    }

    /**
     * Batch uploads need only a connection, while gallery uploads also need isUploadAllowed and
     * the auto-upload setting. For example, on mobile data with cellular uploads off, batch
     * uploads start but the gallery does not.
     */
    public static void resumeUploadsIfAllowed() {
        SkydroidApplication valvavanApplication = SkydroidApplication.getInstance();
        if (NetworkStateReceiver.isNetworkConnected(valvavanApplication)) {
            BatchUploadManager.getInstance().startUploads();
        }

        // gallery uploads start only if uploading is allowed on the current network
        SkydroidSettings settings = SkydroidSettings.getInstance();
        if (isUploadAllowed(valvavanApplication, settings)) {
            if (settings.isAutoUploadPhotosEnabled()) {
                GalleryUploadManager.getInstance().start();
            }
        }
    }

    /**
     * With cellular uploads disabled, this is true only when wifi is available; with them enabled
     * it is true whatever the network.
     */
    private static boolean isUploadAllowed(Context context, SkydroidSettings settings) {
        // cellular uploads are allowed OR there's a wifi connection
        return settings.isCellularUploadsEnabled()
                || NetworkStateReceiver.isWifiAvailable(context);
    }

    /**
     * The setting is read again after resuming, so a gallery that was just started is stopped here
     * if auto-upload is off.
     */
    public static void refreshUploads() {
        resumeUploadsIfAllowed();
        boolean isAutoUploadEnabled = SkydroidSettings.getInstance().isAutoUploadPhotosEnabled();
        if (isAutoUploadEnabled) {
            GalleryUploadManager.getInstance().startMediaScan();
        } else {
            GalleryUploadManager.getInstance().stop();
        }
    }

}
