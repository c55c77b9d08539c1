// Part of the Places API stand-in (play-services-places, not served on Maven Central): the picker intents and the
// place a picker returns in its result intent.
package com.google.android.gms.location.places.ui;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

final class PlacePickerResults {
  /** The picker activity of Google Play services answers these actions. */
  static final String GMS_PACKAGE = "com.google.android.gms";
  static final String EXTRA_ID = "place_id";
  static final String EXTRA_NAME = "place_name";
  static final String EXTRA_ADDRESS = "place_address";
  static final String EXTRA_LATITUDE = "place_latitude";
  static final String EXTRA_LONGITUDE = "place_longitude";
  static final String EXTRA_STATUS = "status";

  private PlacePickerResults() {
  }

  /**
   * Reads the place from separate extras and gives null for a null intent or one lacking latitude
   * or longitude, unlike the library, which unparcels a whole place from one extra.
   */
  static Place getPlace(Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) {
      return null;
    }
    final String id = intent.getStringExtra(EXTRA_ID);
    final String name = intent.getStringExtra(EXTRA_NAME);
    final String address = intent.getStringExtra(EXTRA_ADDRESS);
    final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
    return new Place() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public CharSequence getName() {
        return name;
      }

      @Override
      public CharSequence getAddress() {
        return address;
      }

      @Override
      public LatLng getLatLng() {
        return latLng;
      }
    };
  }

  static Status getStatus(Intent intent) {
    return new Status(intent == null ? CommonStatusCodes.INTERNAL_ERROR : intent.getIntExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR));
  }
}
