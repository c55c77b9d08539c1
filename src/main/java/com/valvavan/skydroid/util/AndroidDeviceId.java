/*
 * Builds DeviceId values by left-padding a short string with '0' characters to 64 characters and
 * parsing the result with DeviceId.fromString. The source string is either the platform ANDROID_ID
 * setting or the last four characters of a given name.
 */
package com.valvavan.skydroid.util;

import android.content.Context;
import android.provider.Settings;

import com.valvavan.util.Preconditions;

import valvavan.DeviceId;

public final class AndroidDeviceId {

    public static DeviceId fromContext(Context context) {
        return padToDeviceId(getAndroidId(context));
    }

    private static DeviceId padToDeviceId(final String androidString) {
        // A 16-character input gets 48 zeros; input of 64 or more characters gives a negative
        // count, so nothing is prepended.
        int padCount = 64 - androidString.length();
        StringBuilder paddedString = new StringBuilder(64);
        for (int i = 0; i < padCount; i++) {
            paddedString.append('0');
        }
        paddedString.append(androidString);
        return DeviceId.fromString(paddedString.toString());
    }

    public static DeviceId fromSkylineName(final String slName) {
        Preconditions.checkNotNull(slName, "skylineName");
        Preconditions.checkTrue(slName.length() >= 4, "skylineName length shall be more then 4");
        // For "abcdef" this keeps "cdef", which is then padded with 60 zeros.
        return padToDeviceId(slName.substring(slName.length() - 4));
    }

    private static String getAndroidId(Context context) {
        Preconditions.checkNotNull(context, "context");
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
