// Stand-in for the Places API PlacePicker (play-services-places, not served on Maven Central): builds the intent of
// the Play services place picker and reads the place from its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {
  public static final int RESULT_ERROR = 2;

  /** Builds the picker intent. */
  public static class IntentBuilder {
    public Intent build(Activity activity)
        throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
      return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE").setPackage(PlacePickerResults.GMS_PACKAGE);
    }
  }

  public static Place getPlace(Context context, Intent intent) {
    return PlacePickerResults.getPlace(intent);
  }
}
