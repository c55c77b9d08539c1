/*
 * Upgrade step that calls SignOutHelper.cancelUploads with a false flag; the version codes passed
 * in are ignored.
 */
package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.util.SignOutHelper;

/**
 * Flush any old media DB database.
 */
public class DeleteMediaDBUpgradePolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      SignOutHelper.cancelUploads(context, false);
   }
}
