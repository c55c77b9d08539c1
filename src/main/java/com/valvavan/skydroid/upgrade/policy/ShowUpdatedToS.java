package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * Applying this upgrade policy informs the application to request
 * that the exisiting users re-sign the updated Terms of Service.
 */

public class ShowUpdatedToS extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
			// Flags the updated terms only for signed-in users; signed-out installs get the flag
			// set to false.
			SkydroidSettings.getInstance().setTosUpdated(SkydroidSettings.getInstance().isSignedIn());
   }
}
