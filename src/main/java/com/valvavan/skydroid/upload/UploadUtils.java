package com.valvavan.skydroid.upload;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valvavan.skydroid.upload.provider.FileUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.IOException;

/**
 * Helpers around finished uploads.
 */
public final class UploadUtils {
  private static final String TAG = UploadUtils.class.getSimpleName();

  private UploadUtils() {
  }

  /**
   * Deletes the local copy an upload was made from when the app made that copy itself: a file
   * upload whose file lies in the app's cache dir (content copied in by BatchUploadManager).
   * Gallery files and any other file are left alone.
   */
  public static void cleanUpAfterUpload(@NonNull Context context, @NonNull UploadInfo info) {
    if (!(info instanceof FileUploadInfo)) {
      return;
    }
    File file = ((FileUploadInfo) info).getFile(context);
    if (file == null || !file.exists()) {
      return;
    }
    try {
      String cacheDir = context.getCacheDir().getCanonicalPath();
      String path = file.getCanonicalPath();
      if (path.startsWith(cacheDir + File.separator) && !file.delete()) {
        UpLog.warn(TAG, "Could not delete uploaded copy " + path);
      }
    } catch (IOException e) {
      UpLog.warn(TAG, "Error resolving path of uploaded file " + file, e);
    }
  }
}
