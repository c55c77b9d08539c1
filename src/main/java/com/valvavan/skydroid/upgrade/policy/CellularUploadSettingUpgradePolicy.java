/*
 * Copies the inverse of the Wi-Fi-only upload flag into the cellular upload setting, so a user who
 * had Wi-Fi-only on ends up with cellular uploads off.
 */
package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.settings.SkydroidSettings;

public class CellularUploadSettingUpgradePolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      SkydroidSettings settings = SkydroidSettings.getInstance();

      boolean cellularUploadsEnabled = !settings.isWifiOnlyUploadEnabled();
      settings.setCellularUploadsEnabled(cellularUploadsEnabled);
   }
}
