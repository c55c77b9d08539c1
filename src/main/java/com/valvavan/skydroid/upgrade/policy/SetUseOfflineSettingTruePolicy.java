package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * Set the setting for stayOfflineEnabled for all existing users upgrading.
 */
public class SetUseOfflineSettingTruePolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      // Forces stay-offline on for upgrading users, regardless of their previous setting.
      SkydroidSettings.getInstance().setStayOfflineEnabled(true);
   }
}
