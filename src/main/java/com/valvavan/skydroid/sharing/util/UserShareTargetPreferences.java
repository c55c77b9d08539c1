package com.valvavan.skydroid.sharing.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.sharing.adapter.ShareChooserAdapter;

/**
 * Counts how often the user shared to each external app, so the share chooser can list the most
 * used ones first. Counts are kept per app component.
 */
public final class UserShareTargetPreferences {

    private static final String PREFERENCES_NAME = "skydroid_share_target_use_counts";

    private final SharedPreferences preferences;

    private UserShareTargetPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static UserShareTargetPreferences getInstance() {
        return InstanceHolder.instance;
    }

    public int getUseCount(ShareChooserAdapter.ExternalShareTarget target) {
        return preferences.getInt(target.getComponentKey(), 0);
    }

    public void recordUse(ShareChooserAdapter.ExternalShareTarget target) {
        String key = target.getComponentKey();
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }

    private static class InstanceHolder {
        private static final UserShareTargetPreferences instance =
                new UserShareTargetPreferences(SkydroidApplication.getInstance());
    }
}
