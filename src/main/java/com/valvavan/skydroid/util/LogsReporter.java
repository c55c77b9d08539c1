/*
 * Collects the app's diagnostic files from the "logs" folder under the cache directory and hands
 * them to a share chooser. sendLogs reads the user id from the session and calls shareClientLogs.
 * shareClientLogs first deletes earlier zip bundles, then zips every ".log" file into one new
 * timestamped archive and attaches the ".bin" files as they are. Each attachment is exposed
 * through the app's FileProvider, and a toast appears when there is nothing to send.
 */
package com.valvavan.skydroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.util.UpLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogsReporter {

  private static final String LOG_TAG = "LogsReporter";

  /**
   * Private so the class is used only through its static methods.
   */
  private LogsReporter(){}

  /**
   * SignOutHelper.deleteLocalFiles spares any cache entry whose path ends in "/logs", so files
   * here survive sign-out.
   */
  private static String getLogsDirPath(Context context) {
    return context.getCacheDir() + "/logs";
  }

  /**
   * listFiles returns null when the folder is missing or unreadable, so every caller must check
   * for null as well as for an empty array.
   */
  private static File[] listLogFiles(Context context) {
    String path = getLogsDirPath(context);
    return new File(path).listFiles(new FileFilter() {
      @Override public boolean accept(File pathname) {
        return pathname.getAbsolutePath().endsWith(".log");
      }
    });
  }

  private static File[] listZipFiles(Context context) {
    String path = getLogsDirPath(context);
    return new File(path).listFiles(new FileFilter() {
      @Override public boolean accept(File pathname) {
        return pathname.getAbsolutePath().endsWith(".zip");
      }
    });
  }

  /**
   * Skips any ".bin" file whose path contains the client-log prefix used by getClientLogZipPath.
   */
  private static File[] listBinFiles(Context context) {
    String path = getLogsDirPath(context);
    return new File(path).listFiles(new FileFilter() {
      @Override public boolean accept(File pathname) {
        return !pathname.getAbsolutePath().contains("skydroid-client-log") &&
            pathname.getAbsolutePath().endsWith(".bin");
      }
    });
  }

  /**
   * The name is the logs folder, the "skydroid-client-log-" prefix and a timestamp from
   * getCurrentTimestamp. Two calls in the same second give the same path.
   */
  private static String getClientLogZipPath(Context context) {
    return getLogsDirPath(context) + File.separator + "skydroid-client-log-"
        + getCurrentTimestamp() + ".zip";
  }

  /**
   * Returns true when any ".log" or ".bin" file was found, and false means no chooser was shown.
   */
  private static boolean shareClientLogs(Activity activity, String userIdEncoded) {
    // Earlier bundles match listZipFiles, not the ".log" filter, so without this step they would
    // only pile up in the cache.
    removeOldClientLogs(activity);
    boolean hasLogs = false;
    File[] logFilesToAttach = listLogFiles(activity);
    boolean hasLogFiles = logFilesToAttach != null && logFilesToAttach.length > 0;
    File[] binFilesToAttach = listBinFiles(activity);
    boolean hasBinFiles = binFilesToAttach != null && binFilesToAttach.length > 0;
    String zipPath = null;
    if (hasLogFiles || hasBinFiles) {
      hasLogs = true;
      String title = activity.getString(R.string.app_name) + " Logs"
          + " from user [" + SkydroidSettings.getInstance().getAccountUsername() + "]"
          + ", id [" + userIdEncoded + "]";
      ArrayList<Uri> uris = Lists.newArrayList();
      if (hasLogFiles) {
        zipPath = getClientLogZipPath(activity);
        String[] logFilePaths = new String[logFilesToAttach.length];
        for (int i = 0; i < logFilesToAttach.length; i++) {
          logFilePaths[i] = logFilesToAttach[i].getAbsolutePath();
        }
        try {
          zipFiles(logFilePaths, zipPath);
        } catch (IOException e) {
          UpLog.error(LOG_TAG, "Exception while zipping", e);
          // A failed zip only drops the archive from the attachments. Any ".bin" files are still
          // offered.
          zipPath = null;
        }
        if (zipPath != null) {
          // The authority is the package name plus ".fileprovider", and it must match a
          // FileProvider declared for the app, or getUriForFile throws.
          Uri uri = FileProvider.getUriForFile(
              activity, SkydroidApplication.getInstance().getPackageName() + ".fileprovider",
              new File(zipPath));
          uris.add(uri);
        }
      }
      if (hasBinFiles) {
        for(File binFile : binFilesToAttach) {
          Uri uri = FileProvider.getUriForFile(
              activity, SkydroidApplication.getInstance().getPackageName() + ".fileprovider",
              binFile);
          uris.add(uri);
        }
      }

      Intent intent = ErrorHelper.createHelpIntent(activity, title);
      intent.setType("text/plain");
      // EXTRA_STREAM carries every collected URI in one list, so one share sends the archive and
      // all ".bin" files together.
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      // Lets the app the user picks read the content URIs, which it cannot open otherwise.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share_with)));
    }
    return hasLogs;
  }

  private static void removeOldClientLogs(Context context) {
    File[] oldFiles = listZipFiles(context);
    if (oldFiles == null) {
      return;
    }
    for (File oldFile : oldFiles) {
      if (oldFile.exists()) {
        String path = oldFile.getAbsolutePath();
        boolean deleted = oldFile.delete();
        UpLog.debug(LOG_TAG, "removeOldClientLog, previous skyline log was "
            + "deleted [" + deleted + "], [" + path + "]");
      }
    }
  }

  private static String getCurrentTimestamp() {
    // Uses the device's default locale and time zone. Underscores separate the time fields, so the
    // file name contains no colons.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
    return sdf.format(new Date(System.currentTimeMillis()));
  }

  /**
   * Send client logs
   */
  public static void sendLogs(final Activity activity) {
    // The encoded user id is read through the current session and placed in the share title.
    String userIdEncoded = SkydroidValvavan.doWithSession(
        (valvavan, args) -> valvavan.getUserId().toStringId());
    boolean hasLogs = shareClientLogs(activity, userIdEncoded);
    if (!hasLogs) {
      Toast.makeText(activity, "There is no client log", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Each entry takes the part of the path after the last '/'. Two input files with the same name
   * would give a duplicate entry, which ZipOutputStream rejects with a ZipException.
   */
  private static void zipFiles(String[] files, String zipDestination) throws IOException {
    BufferedInputStream origin = null;
    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
        new FileOutputStream(zipDestination)));
    try {
      byte data[] = new byte[8192];

      for (int i = 0; i < files.length; i++) {
        FileInputStream fi = new FileInputStream(files[i]);
        origin = new BufferedInputStream(fi, 8192);

        try {
          ZipEntry entry = new ZipEntry(files[i]
              .substring(files[i].lastIndexOf("/") + 1));
          out.putNextEntry(entry);
          int count;

          // Copies the file in chunks of up to 8192 bytes until read returns -1 at end of file.
          while ((count = origin.read(data, 0, 8192)) != -1) {
            out.write(data, 0, count);
          }
        } finally {
          // Closes each input stream even when writing an entry fails, so a failure on one file
          // does not leave it open.
          origin.close();
        }
      }
    } finally {
      // Closing the stream writes the zip's central directory. Without it the archive could not be
      // read.
      out.close();
    }
  }
}
