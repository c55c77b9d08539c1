// Stand-in for the Maps API GoogleMap (see model/LatLng for why the maps classes are stand-ins). It keeps the
// markers and camera it is given and shows them as text in its view; a tap reports the camera target.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
  public static final int MAP_TYPE_NONE = 0;
  public static final int MAP_TYPE_NORMAL = 1;

  /** Told about taps on the map. */
  public interface OnMapClickListener {
    void onMapClick(LatLng latLng);
  }

  private final TextView view;
  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private LatLng cameraTarget = new LatLng(0, 0);
  private float cameraZoom;
  private OnMapClickListener mapClickListener;

  GoogleMap(TextView view) {
    this.view = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mapClickListener != null) {
          mapClickListener.onMapClick(cameraTarget);
        }
      }
    });
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public void setOnMapClickListener(OnMapClickListener listener) {
    this.mapClickListener = listener;
  }

  public void clear() {
    markers.clear();
    render();
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options);
    markers.add(marker);
    render();
    return marker;
  }

  public void moveCamera(CameraUpdate update) {
    cameraTarget = update.target;
    cameraZoom = update.zoom;
    render();
  }

  public LatLng getCameraTarget() {
    return cameraTarget;
  }

  public float getCameraZoom() {
    return cameraZoom;
  }

  public List<Marker> getMarkers() {
    return Collections.unmodifiableList(markers);
  }

  /**
   * Only markers are written out, one "title (latitude, longitude)" line each, with a null title
   * as empty text; the camera target and zoom are never shown.
   */
  private void render() {
    StringBuilder text = new StringBuilder();
    for (Marker marker : markers) {
      text.append(marker.getTitle() == null ? "" : marker.getTitle()).append(" (")
          .append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude).append(")\n");
    }
    view.setText(text.toString().trim());
  }
}
