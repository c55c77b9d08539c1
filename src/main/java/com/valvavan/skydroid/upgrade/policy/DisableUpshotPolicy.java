package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

/**
 * Deprecated policy that no longer performs any work.
 */
@Deprecated
public class DisableUpshotPolicy extends UpgradePolicy
{
   /**
    * Still registered at version 281, so crossing that version runs this no-op.
    */
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
   }
}
