/*
 * Supplies the crash reporter with the user id from the session, falling back to "Unknown User"
 * when it is empty. It gives the account username as contact only in non-store builds, and builds
 * a description from the firmware version plus the device log dump. Crashes are always uploaded
 * without asking the user.
 */
package com.valvavan.skydroid.util;

import android.text.TextUtils;

import com.valvavan.fw.VersionInfo;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManagerListener;

public final class SkydroidCrashManagerListener extends CrashManagerListener {
  private final String fwVersion = VersionInfo.getVersion();

  @Override
  public String getUserID() {
    String userId = SkydroidValvavan.doWithSession((sess, args) ->
        sess.getUserId().toStringId());

    if (TextUtils.isEmpty(userId)) {
      userId = "Unknown User";
    }

    return userId;
  }

  @Override
  public String getContact() {
    if (!SkydroidApplication.isStoreRelease()) {
      return SkydroidSettings.getInstance().getAccountUsername();
    }

    return null;
  }

  @Override
  public String getDescription() {
    String logcat = "";
    try {
      // "-d" dumps the current log buffer and exits, so readLine reaches end of stream. "-v time"
      // adds timestamps to each line.
      Process mLogcatProc = Runtime.getRuntime().exec("logcat -d -v time");

      BufferedReader reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

      StringBuilder log = new StringBuilder();
      String line;
      log.append("FW version: ").append(fwVersion).append("\n*****\n");
      while ((line = reader.readLine()) != null) {
        log.append(line).append(System.getProperty("line.separator"));
      }

      reader.close();
      logcat = log.toString();
    } catch (IOException e) {
    }

    return logcat;
  }

  @Override
  public boolean shouldAutoUploadCrashes() {
    return true;
  }
}
