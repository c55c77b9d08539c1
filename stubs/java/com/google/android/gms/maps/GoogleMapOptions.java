// Stand-in for the Maps API GoogleMapOptions (see model/LatLng for why the maps classes are stand-ins).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
  private int mapType = GoogleMap.MAP_TYPE_NORMAL;
  private boolean liteMode;

  public GoogleMapOptions mapType(int mapType) {
    this.mapType = mapType;
    return this;
  }

  public GoogleMapOptions liteMode(boolean liteMode) {
    this.liteMode = liteMode;
    return this;
  }

  public int getMapType() {
    return mapType;
  }

  public boolean getLiteMode() {
    return liteMode;
  }
}
