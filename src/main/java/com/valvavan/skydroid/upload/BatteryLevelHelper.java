package com.valvavan.skydroid.upload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.valvavan.util.UpLog;

public class BatteryLevelHelper
{
   private static final String TAG = BatteryLevelHelper.class.getSimpleName();

   // Battery ratio at or below which the battery counts as low.
   private static final float LOW_BATTERY_THRESHOLD = .15f;

   public static boolean isCharging(Context context)
   {
      // We must use a broadcast receiver to get the current battery state; this null parameter
      // indicates we're not interested in being notified of updates, but rather just get the
      // current state of the battery.
      IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      Intent batteryState = context.registerReceiver(null, filter);

      int chargingState = batteryState.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

      boolean isCharging = chargingState == BatteryManager.BATTERY_STATUS_CHARGING ||
            chargingState == BatteryManager.BATTERY_STATUS_FULL;
      // Only AC power counts; USB or wireless charging makes this return false.
      if (isCharging)
      {
         isCharging = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ==
               BatteryManager.BATTERY_PLUGGED_AC;
      }

      return isCharging;
   }

   public static boolean isBatteryLow(Context context)
   {
      IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      Intent intent = context.registerReceiver(null, filter);
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL;

      // A charging or full battery never counts as low.
      if (!isCharging)
      {
         int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
         int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
         // The float cast avoids integer division. For example, level 15 and scale 100 give 0.15,
         // which counts as low because the check is inclusive.
         float batteryLevelRatio = (float)level/scale;

         UpLog.debug(TAG, "Battery level = " + batteryLevelRatio);

         return batteryLevelRatio <= LOW_BATTERY_THRESHOLD;
      }

      return false;
   }
}
