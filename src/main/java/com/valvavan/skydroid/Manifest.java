/*
 * Holds the app's custom permission name, built from BuildConfig's application id.
 */
package com.valvavan.skydroid;

public final class Manifest
{
  public static final class permission
  {
    /**
     * Derived from the application id: com.valvavan.skydroid.permission.C2D_MESSAGE.
     */
    public static final java.lang.String
        C2D_MESSAGE = com.valvavan.skydroid.BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
  }
}
