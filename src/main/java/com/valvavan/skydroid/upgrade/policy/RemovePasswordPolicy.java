package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * Remove user passwords stored by older installations of the Skydroid app.
 */
public class RemovePasswordPolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      // Registered at 221; installs upgrading across that version lose the stored account
      // password.
      SkydroidSettings.getInstance().clearAccountPassword();
   }
}
