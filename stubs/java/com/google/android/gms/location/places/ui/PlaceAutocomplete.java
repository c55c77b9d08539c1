// Stand-in for the Places API PlaceAutocomplete (play-services-places, not served on Maven Central).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {
  public static final int MODE_FULLSCREEN = 1;
  public static final int MODE_OVERLAY = 2;
  public static final int RESULT_ERROR = 2;

  /** Builds the autocomplete intent. */
  public static class IntentBuilder {
    private final int mode;
    private AutocompleteFilter filter;

    public IntentBuilder(int mode) {
      this.mode = mode;
    }

    public IntentBuilder setFilter(AutocompleteFilter filter) {
      this.filter = filter;
      return this;
    }

    /**
     * The declared exceptions are never thrown and Play services is not checked for, unlike the
     * library, which checks before building; the activity argument is unused.
     */
    public Intent build(Activity activity)
        throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
      Intent intent = new Intent("com.google.android.gms.location.places.ui.AUTOCOMPLETE")
          .setPackage(PlacePickerResults.GMS_PACKAGE).putExtra("mode", mode);
      if (filter != null) {
        intent.putExtra("type_filter", filter.getTypeFilter());
      }
      return intent;
    }
  }

  public static Place getPlace(Context context, Intent intent) {
    return PlacePickerResults.getPlace(intent);
  }

  public static Status getStatus(Context context, Intent intent) {
    return PlacePickerResults.getStatus(intent);
  }
}
