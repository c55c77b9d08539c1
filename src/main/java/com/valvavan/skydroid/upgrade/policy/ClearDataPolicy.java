/*
 * Upgrade step that resets application state through SignOutHelper.resetAppState with a false
 * flag; both version codes are ignored.
 */
package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.util.SignOutHelper;

/**
 * Remove any old data from the application.
 */
public class ClearDataPolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      SignOutHelper.resetAppState(context, false);
   }
}
