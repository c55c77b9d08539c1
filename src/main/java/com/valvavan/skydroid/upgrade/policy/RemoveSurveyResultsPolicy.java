/*
 * Registered for version 247 in UpgradePolicyRegistry; clears stored survey results in
 * SkydroidSettings, whatever version codes are passed.
 */
package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * Remove any previously stored survey results.
 */
public class RemoveSurveyResultsPolicy extends UpgradePolicy
{
   @Override
   public void apply(Context context, int oldVersionCode, int newVersionCode)
   {
      SkydroidSettings.getInstance().clearSurveyResults();
   }
}
