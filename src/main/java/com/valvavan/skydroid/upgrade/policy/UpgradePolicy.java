package com.valvavan.skydroid.upgrade.policy;

import android.content.Context;

import com.valvavan.skydroid.auth.SkydroidValvavan;

/**
 * Abstract class for implementing functionality for Skydroid version code jumps. Policies are
 * registered per version code in {@link com.valvavan.skydroid.upgrade.UpgradePolicyRegistry}.
 */
public abstract class UpgradePolicy {

  /**
   * Perform work when a version code jumps and no Valvavan object is available.
   *
   * @param context        - The desired context (use the ApplicationContext, not an Activity).
   * @param oldVersionCode - The prior version code.
   * @param newVersionCode - The current version code.
   */
  public void apply(Context context, int oldVersionCode, int newVersionCode) {
  }

  /**
   * Perform work when the version code results in a jump and the Valvavan object is
   * non-null.
   *
   * @param context        - The desired context (use the ApplicationContext, not an Activity).
   * @param valvavan        - The Valvavan instance.
   * @param oldVersionCode - The prior version code.
   * @param newVersionCode - The current version code.
   */
  public void applyWithSession(Context context, SkydroidValvavan valvavan,
                               int oldVersionCode, int newVersionCode) {
  }
}
