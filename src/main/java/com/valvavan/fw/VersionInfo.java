/*
 * Fetches the full version string from native code once and caches it in a static field.
 */
package com.valvavan.fw;

public final class VersionInfo
{
    private static String version;

    public static String getVersion()
    {
        if(version == null)
        {
            version = nGetFullVersionString();
        }

        return version;
    }

    private static native String nGetFullVersionString();


}
