/*
 * Brings stored app state up to the installed version code. It walks one version at a time from
 * the last code recorded in SkydroidSettings to the current one, running the policies
 * UpgradePolicyRegistry holds for each step. Each policy gets either apply or applyWithSession,
 * depending on whether a SkydroidValvavan session was passed in. After the walk, the stored code
 * is set either to the installed code or back to its original value. ensureCurrentApi, separately,
 * rewrites a gateway so that its service version matches UpGateway.PRODUCTION.
 */
package com.valvavan.skydroid.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upgrade.policy.UpgradePolicy;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.UpGateway;

public class VersionUpgrader
{
   private static final String TAG = VersionUpgrader.class.getSimpleName();

   /**
    * Taken as the installed version code when the package manager cannot find this package by
    * name.
    */
   private static final int FALLBACK_VERSION_CODE = 114;

   public static VersionUpgrader getInstance()
   {
      return InstanceHolder.instance;
   }

   private VersionUpgrader()
   {
   }

   /**
    * A null gateway becomes PRODUCTION. Otherwise the endpoint and name are kept, and the service
    * version is replaced by production's only when the two differ, so a matching gateway is
    * returned as the same object.
    */
   public UpGateway ensureCurrentApi(@Nullable UpGateway gateway)
   {
      if (gateway != null)
      {
         String gatewayApi = gateway.getServiceVersion();
         String currentApi = UpGateway.PRODUCTION.getServiceVersion();

         if (!gatewayApi.equals(currentApi))
         {
            UpGateway newGateway = new UpGateway(gateway.getEndPoint(), UpGateway.PRODUCTION.getServiceVersion(), gateway.getName());
            UpLog.debug(TAG, "current API is [" + gatewayApi + "] and new Gateway is [" + newGateway + "]");
            gateway = newGateway;
         }
      }
      else
      {
         gateway = UpGateway.PRODUCTION;
      }
      return gateway;
   }

   public boolean upgrade(Context context, boolean setCurrentVersionCode)
   {
      return runUpgrades(context, null, setCurrentVersionCode);
   }

   public boolean upgrade(Context context, SkydroidValvavan valvavan, boolean setCurrentVersionCode)
   {
      return runUpgrades(context, valvavan, setCurrentVersionCode);
   }

   /**
    * Returns true when at least one version step was walked. A null context returns false without
    * reading or writing settings.
    */
   private boolean runUpgrades(Context context, SkydroidValvavan valvavan, boolean setCurrentVersionCode)
   {
      if (context == null)
      {
         return false;
      }

      boolean upgradeNeeded = false;

      SkydroidSettings settings = SkydroidSettings.getInstance();

      int newVersion;
      try
      {
         PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         newVersion = pInfo.versionCode;
      }
      catch (PackageManager.NameNotFoundException ignore)
      {
         newVersion = FALLBACK_VERSION_CODE;
      }
      int originalVersion = settings.getLastVersionCode();
      int oldVersion = originalVersion;

      // Step through every version between the stored and the installed one.
      while (newVersion > oldVersion)
      {
         // Example: with 405 stored and 407 installed, steps 406 and 407 run; only 406 has a
         // registered policy (ShowUpdatedToS), but both steps still run and advance the version.
         int targetVersion = oldVersion + 1;

         UpLog.info(TAG, "Retrieving upgrade policies for version " + targetVersion +
               ", valvavan == " + valvavan);
         // Null when no policy is registered for this exact version; the step still counts toward
         // upgradeNeeded.
         List<UpgradePolicy> policies = UpgradePolicyRegistry.getInstance().getPolicies(targetVersion);

         if (policies != null)
         {
            for (UpgradePolicy policy : policies)
            {
               // With a session, only applyWithSession is called and apply is skipped, so a policy
               // that overrides only apply does nothing on this path.
               if (valvavan == null)
               {
                  UpLog.info(TAG, "Applying upgrade policy " + policy.getClass().getSimpleName() +
                        " for version " + targetVersion);
                  // oldVersion here is the previous step rather than the originally stored code,
                  // so each call sees a jump of exactly one version.
                  policy.apply(context, oldVersion, targetVersion);
               }
               else
               {
                  UpLog.info(TAG, "Applying upgradeWithSession policy " + policy.getClass().getSimpleName() +
                        " for version " + targetVersion);
                  policy.applyWithSession(context, valvavan, oldVersion, targetVersion);
               }
            }
         }

         oldVersion = targetVersion;
         upgradeNeeded = true;
      }

      // When false, the original code is written back, so the next call walks and applies the same
      // steps again. When true and the installed code is lower than the stored one, the lower code
      // is still written.
      if (setCurrentVersionCode)
      {
         settings.setLastVersionCode(newVersion);
      }
      else
      {
         settings.setLastVersionCode(originalVersion);
      }

      return upgradeNeeded;

   }

   private static class InstanceHolder
   {
      private static VersionUpgrader instance = new VersionUpgrader();
   }
}
