package com.valvavan.skydroid.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvavan.skydroid.upgrade.policy.DisableUpshotPolicy;
import com.valvavan.skydroid.upgrade.policy.RemovePasswordPolicy;
import com.valvavan.skydroid.upgrade.policy.RemoveSurveyResultsPolicy;
import com.valvavan.skydroid.upgrade.policy.ResetOnboardingStateForInternalsPolicy;
import com.valvavan.skydroid.upgrade.policy.ShowUpdatedToS;
import com.valvavan.skydroid.upgrade.policy.UpgradePolicy;

import java.util.List;
import java.util.Map;

/**
 * Registry for upgrade policies, managed by {@link VersionUpgrader}.
 */
public class UpgradePolicyRegistry
{
   /**
    * Maps each version code to its policies, which run in the order they were added.
    */
   private final Map<Integer, List<UpgradePolicy>> policiesByVersion = Maps.newHashMap();

   public static UpgradePolicyRegistry getInstance()
   {
      return InstanceHolder.instance;
   }

   /**
    * Adds a policy for the given upgrade step. This operation is not thread safe
    *
    * @param versionCode - The version a policy should be run for.
    * @param policy      - The policy to apply
    */
   private void addPolicy(int versionCode, UpgradePolicy policy)
   {
      // Several policies may share one version code; later ones are appended to the existing list.
      if (policiesByVersion.containsKey(versionCode))
      {
         policiesByVersion.get(versionCode).add(policy);
      }
      else
      {
         policiesByVersion.put(versionCode, Lists.newArrayList(policy));
      }
   }

   /**
    * This is the only place policies are added, so the map is fixed once the singleton is built.
    */
   private UpgradePolicyRegistry()
   {
      // Remove user account passwords.
      addPolicy(221, new RemovePasswordPolicy());

      // Remove any previously stored survey results.
      addPolicy(247, new RemoveSurveyResultsPolicy());

      // Disable upshot
      addPolicy(281, new DisableUpshotPolicy());

      // Reset the onboarding state
      addPolicy(319, new ResetOnboardingStateForInternalsPolicy());
			// Users signed in when an upgrade crosses 406 are asked to accept the updated Terms of
			// Service.
			addPolicy(406, new ShowUpdatedToS());
   }

   /**
    * Returns null, not an empty list, for a version with no policies.
    */
   public List<UpgradePolicy> getPolicies(int versionCode)
   {
      return policiesByVersion.get(versionCode);
   }

   /**
    * The holder class defers construction to the first getInstance call, and JVM class
    * initialization builds it exactly once.
    */
   private static class InstanceHolder
   {
      private static UpgradePolicyRegistry instance = new UpgradePolicyRegistry();
   }
}
