/*
 * Receives a broadcast carrying a new photo's URI and, only when the user is signed in and
 * automatic photo upload is enabled in SkydroidSettings, hands that URI to GalleryUploadManager
 * for upload.
 */
package com.valvavan.skydroid.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.manager.GalleryUploadManager;
import com.valvavan.util.UpLog;

@Deprecated
public class NewPhotoTakenBroadcastReceiver extends BroadcastReceiver
{

    /**
     * A debug log tag.
     */
    private static final String TAG = NewPhotoTakenBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (SkydroidSettings.getInstance().isSignedIn() && isEnabled()) {

            UpLog.debug(TAG, "***************** received new photo taken !!!!");

            Uri uri = intent.getData();
            // A broadcast without a data URI is ignored.
            if (uri != null) {
                UpLog.debug(TAG, "enqueing new taken photo to uploader");
                GalleryUploadManager.getInstance().enqueueUri(uri);
            }
        }

    }
    /**
     * Read from settings on each broadcast, so changing the setting applies to the next photo.
     */
    private boolean isEnabled()
    {
        return SkydroidSettings.getInstance().isAutoUploadPhotosEnabled();

    }
}
