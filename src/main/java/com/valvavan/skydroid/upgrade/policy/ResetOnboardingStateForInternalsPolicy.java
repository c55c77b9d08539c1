/*
 * Registered for version 319, but its apply is empty, so that upgrade step changes nothing.
 */
package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

/**
 * Currently performs no work.
 */

public class ResetOnboardingStateForInternalsPolicy extends UpgradePolicy {

  @Override
  public void apply(Context context, int oldVersion, int newVersion) {
  }

}
