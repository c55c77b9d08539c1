package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * To use this policy, register it in an entry for a particular version code in the
 * {@link com.valvavan.skydroid.upgrade.UpgradePolicyRegistry}'s constructor.
 */
public class ResetFirstTimePolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      // Sets the first-time-use flag back to true, but only for a version it is registered at.
      SkydroidSettings.getInstance().setFirstTimeUse(true);
   }
}
