// Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base, replaced with
// the sign-in services). This host has no Google Play services and no store to install them from:
// they are missing and the user cannot resolve that.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SERVICE_MISSING;
  }

  public boolean isUserResolvableError(int errorCode) {
    return false;
  }

  public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
    return new AlertDialog.Builder(activity).setMessage("Google Play services: " + errorCode).create();
  }
}
