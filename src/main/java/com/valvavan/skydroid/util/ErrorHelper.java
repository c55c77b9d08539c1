/*
 * Gathers material for support reports. It finds and renames the newest crash dump in the external
 * cache, writes the system log to a text file there on a background executor, and builds email
 * intents whose text carries device details. The email builders are layered: createSendToIntent or
 * createSendMultipleIntent make the bare intent, createEmailIntent and
 * createMultipleRecipientsIntent add the subject and device info, and the support and feedback
 * methods add body text, flags or a chooser. The app version is read from the package manager in
 * several places, falling back to a string resource for file names and to an empty string for
 * emails.
 */
package com.valvavan.skydroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class ErrorHelper {

    private static final String TAG = "ErrorHelper";
    private static final String SUPPORT_EMAIL = "feedback+support@mail.example";
    private static final String PASSWORD = "<password>";

    /**
     * SimpleDateFormat keeps mutable state, so every use goes through the synchronized
     * formatTimestamp. The month-day-year_hour-minute-second pattern contains only dashes and
     * underscores, so the result can go straight into a file name.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss",
            Locale.getDefault());

    private ErrorHelper() {
        // prevent instantiation
    }

    private static synchronized String formatTimestamp(long millis) {
        return DATE_FORMAT.format(new Date(millis));
    }

    /**
     * Picks the most recently modified entry of the external cache directory; on a tie the earlier
     * entry in the listing wins, because the comparison is strict. Returns null when the directory
     * is unavailable or empty.
     */
    public static Uri getLatestDumpUri(Context context) {
        File internalStorage = context.getExternalCacheDir();
        if (internalStorage != null) {
            File dir = new File(internalStorage.getAbsolutePath());
            if (dir.isDirectory()) {
                File[] dmpFiles = dir.listFiles();

                if (dmpFiles != null && dmpFiles.length > 0) {
                    int lastModifiedIdx = 0;
                    for (int i = 1; i < dmpFiles.length; i++) {
                        if (dmpFiles[i].lastModified() > dmpFiles[lastModifiedIdx].lastModified()) {
                            lastModifiedIdx = i;
                        }

                    }

                    String name = dmpFiles[lastModifiedIdx].getName();
                    String version = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0);
                        version = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        UpLog.logDebug(ErrorHelper.class, "Could not find app version", e);
                        version = context.getResources()
                                .getString(R.string.settings_summary_build_version);
                    }

                    File localFile = dmpFiles[lastModifiedIdx];
                    // Only a .dmp file without the dmp_ prefix is renamed, to
                    // dmp_<version>_<timestamp>.dmp in the same directory, so a dump renamed on an
                    // earlier call keeps its name. If the newest entry is not a dump, it is
                    // returned unchanged.
                    if (name.endsWith(".dmp") && !name.startsWith("dmp_")) {

                        String newName = "dmp_" + version +
                                "_" + formatTimestamp(System.currentTimeMillis()) +
                                ".dmp";
                        // Removes the file name from the absolute path to get the directory part,
                        // then appends the new name.
                        String newPath = dmpFiles[lastModifiedIdx].getAbsolutePath()
                                .replace(dmpFiles[lastModifiedIdx].getName(), "") + newName;
                        localFile = new File(newPath);
                        try {
                            FileUtils.moveFile(dmpFiles[lastModifiedIdx], localFile);
                        } catch (IOException ioException) {
                            UpLog.logDebug(ErrorHelper.class, "Failed to rename dmpFile", ioException);
                            // If the move fails, the URI falls back to the original, unrenamed
                            // file.
                            localFile = dmpFiles[lastModifiedIdx];
                        }
                    }

                    // Builds a file URI by concatenating the scheme with the file's path string.
                    return Uri.parse("file://" + localFile);
                }
            }
        }
        return null;
    }

    /**
     * Returns at once; the logcat copy runs later on the shared background executor.
     */
    public static void saveLogcat(final Context context) {
        new SkydroidAsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return collectLogcat((Void[])params);
            }

            protected Void collectLogcat(Void... params) {
                File internalStorage = context.getExternalCacheDir();

                if (internalStorage != null) {
                    File dir = new File(internalStorage.getAbsolutePath());
                    String version = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0);
                        version = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        UpLog.logDebug(ErrorHelper.class, "Could not find app version", e);
                        version = context.getResources().getString(R.string.settings_summary_build_version);
                    }
                    // Creates a new file for each call, named log_<version>_<timestamp>.txt. Two
                    // calls within the same second share that name, and the FileWriter, which does
                    // not append, overwrites the earlier content.
                    File file = new File(dir, "log_" + version +
                            "_" + formatTimestamp(System.currentTimeMillis()) +
                            ".txt");
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));

                        // logcat -d dumps the current buffer and exits, so readLine reaches the
                        // end of the stream; -v time puts a timestamp before each line. Any
                        // IOException ends the task without a report.
                        Process process = Runtime.getRuntime().exec("logcat -d -v time");
                        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                        String line;
                        while ((line = br.readLine()) != null) {
                            bw.append(line).append(System.getProperty("line.separator"));
                        }
                        br.close();
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                return null;
            }
        }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
    }

    /**
     * Builds a block that starts with two newlines and a DEVICE INFO header, then one line each
     * for app name with version, Android release with SDK level, device model, and carrier name.
     * When the operator name is empty, the carrier line reads No Cell Operator. The Wi-Fi state
     * comes last, with no trailing newline.
     */
    private static String buildDeviceInfo(Context context, String version) {
        StringBuffer sb = new StringBuffer();

        sb.append("\n\n-- DEVICE INFO --\n");

        // app version
        sb.append(context.getResources().getString(R.string.app_name))
                .append(" (").append(version).append(")\n");

        // os version
        sb.append("Android ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.VERSION.SDK_INT).append(")\n");

        // phone model
        sb.append(Build.MODEL).append("\n");

        // cell carrier
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tManager.getNetworkOperatorName().equals("") ? "No Cell Operator" : tManager.getNetworkOperatorName();
        sb.append(carrierName).append("\n");

        // connectivity status
        if (NetworkStateReceiver.isWifiAvailable(context)) {
            sb.append("Wi-Fi Connected");
        } else {
            sb.append("Wi-Fi Disconnected");
        }

        return sb.toString();
    }

    /**
     * Puts the caller's body in front of the device info that createEmailIntent already placed in
     * EXTRA_TEXT. NEW_TASK lets the intent start from a non-activity context.
     */
    public static Intent createSupportEmailIntent(Context context, String title, String body) {
        Intent intent = createEmailIntent(context, title, "androidhelp@mail.example");
        intent.putExtra(Intent.EXTRA_TEXT, body + intent.getStringExtra(Intent.EXTRA_TEXT));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createHelpIntent(Context context, String title) {
        return createMultipleRecipientsIntent(context, title, "androidhelp@mail.example");
    }

    /**
     * Addresses the email to the support_email string resource.
     */
    public static Intent createSupportIntent(Context context, String title) {
        return createEmailIntent(context, title, context.getString(R.string.support_email));
    }

    /**
     * Any Exception from the version lookup is caught here, not only NameNotFoundException; the
     * failure is logged and the device info then shows an empty version.
     */
    public static Intent createEmailIntent(Context context, String title, String email) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            UpLog.logDebug(ErrorHelper.class, "Could not find app version", e);
        }

        Intent intent = createSendToIntent(email);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(context, version));
        return intent;
    }

    public static Intent createMultipleRecipientsIntent(Context context, String title, String uriAddresses) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            UpLog.logDebug(ErrorHelper.class, "Could not find app version", e);
        }

        Intent intent = createSendMultipleIntent(uriAddresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(context, version));
        return intent;
    }

    public static Intent createSendToIntent(String address) {
        // Wraps the address in a mailto URI; ACTION_SENDTO with that scheme targets email apps.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
    }

    public static Intent createSendMultipleIntent(String addresses) {
        // The whole addresses string becomes the scheme-specific part of one mailto URI.
        return new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.fromParts("mailto", addresses, null));
    }

    /**
     * Does nothing for a null activity. Otherwise the support intent is wrapped in a chooser
     * titled by feedback_send, and setFlags replaces any flags the inner intent already had with
     * NEW_TASK.
     */
    public static void sendFeedback(final AbstractSkydroidActivity activity) {
        if (activity != null) {
            Intent intent = createSupportIntent(activity, activity.getString(R.string.feedback_title));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_send)));
        }
    }
}
