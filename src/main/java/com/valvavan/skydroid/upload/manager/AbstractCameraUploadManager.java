package com.valvavan.skydroid.upload.manager;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.runtimepermissions.BackgroundPermissionChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.upload.provider.MediaStoreUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import valvavan.upload.ImportSourceType;
import valvavan.views.ViewId;

/**
 * Base for managers that queue newly captured gallery media into the ANDROID_GALLERY upload group.
 * Subclasses supply the start, pause and stop lifecycle.
 */
public abstract class AbstractCameraUploadManager {
    private static final String LOG_TAG = AbstractCameraUploadManager.class.getSimpleName();

    private static final String IMAGE_MIME_PREFIX = "image/";
    private static final String VIDEO_MIME_PREFIX = "video/";

    private final Context context;
    private SkydroidSettings settings;


    /**
     * Takes the application-wide context and settings, so an instance holds no Activity.
     * Construction fails at once if the application instance is not set yet.
     */
    protected AbstractCameraUploadManager() {
        context = SkydroidApplication.getInstance();
        Preconditions.checkNotNull(context);
        settings = SkydroidSettings.getInstance();
    }


    /**
     * Starts the manager.
     */
    public abstract void start();


    /**
     * Pauses the manager.
     */
    public abstract void pause();


    /**
     * Stops the manager.
     */
    public abstract void stop();


    /**
     * Returns the context to use for this class.
     *
     * @return the context object for this instance
     */
    protected Context getContext() {
        return context;
    }


    /**
     * Upload a newly captured media URI to the gallery upload group
     *
     * @param mediaUri   Media Uri to upload.
     * @param importType Upload type
     */
    protected void uploadMedia(Uri mediaUri, UploadInfo.Type importType) {
        uploadMedia(mediaUri, importType, null);
    }


    /**
     * Upload a newly captured media URI to the gallery upload group, optionally for the given view
     *
     * @param mediaUri   Media Uri to upload.
     * @param importType Upload type
     * @param viewId     the view context for this uploading session
     */
    protected void uploadMedia(Uri mediaUri, UploadInfo.Type importType, @Nullable ViewId viewId) {
        // Without read-storage permission the uri cannot be queried, so the capture is dropped
        // without queuing anything.
        if (!BackgroundPermissionChecker.checkReadStoragePermissionInBackground(context)) {
            return;
        }

        // A null mime type means the uri could not be resolved. That case only logs a warning and
        // queues nothing.
        String mimeType = DocumentMetadataRecord.getMimeType(context, mediaUri);
        if (mimeType != null) {
            MetadataRecord metadataRecord;
            int uploadType;
            // These are the same type codes as BatchUploadManager.createUploadInfoForMime: image
            // 1, video 3.
            if (mimeType.startsWith(IMAGE_MIME_PREFIX)) {
                uploadType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                metadataRecord = LocalPhotoDatabase.fromUri(context, mediaUri);
            } else if (mimeType.startsWith(VIDEO_MIME_PREFIX)) {
                uploadType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                metadataRecord = LocalVideoDatabase.fromUri(context, mediaUri);
            } else {
                uploadType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                metadataRecord = null;
            }
            if (metadataRecord == null) {
                UpLog.warn(LOG_TAG, "No media record for new media upload: " + mimeType);
                return;
            }

            // Settings are read on every upload, so a change to the cellular option applies to the
            // next capture without restarting the manager.
            int networkTypesAllowed = settings.isCellularUploadsEnabled() ? 3 : 1;

            // The source string has the form "<package>.<importType>". This is the same key format
            // BatchUploadManager passes to resumeByApplication.
            UploadInfo mediaStoreUploadInfo = new MediaStoreUploadInfo(
                    metadataRecord.getId(),
                    metadataRecord.getDisplayName(),
                    metadataRecord.getTitle(),
                    metadataRecord.getDateTaken(),
                    metadataRecord.getContentHash(),
                    metadataRecord.getSize(),
                    false,
                    uploadType,
                    getContext().getApplicationContext().getPackageName() + "." + importType,
                    networkTypesAllowed,
                    importType.getPriority(),
                    String.valueOf(UploadGroupManager.getInstance().getUploadGroupId(ImportSourceType.ANDROID_GALLERY)),
                    viewId == null ? null : viewId.getHexString());

            UpUploadManager.getInstance().insertUploads(getContext().getApplicationContext(),
                    Lists.newArrayList(mediaStoreUploadInfo));
        } else {
            UpLog.warn(LOG_TAG, "Error occured while uploading from new photo taken broadcast");
        }
    }

}
