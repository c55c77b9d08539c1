// Stand-in for the Maps API OnMapReadyCallback (see model/LatLng for why the maps classes are stand-ins).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap googleMap);
}
