// Stand-in for the Places API Place (play-services-places, not served on Maven Central): a chosen place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
  String getId();

  CharSequence getName();

  CharSequence getAddress();

  LatLng getLatLng();
}
