// Stand-in for the Maps API SupportMapFragment (see model/LatLng for why the maps classes are stand-ins): a support
// Fragment whose view is a plain text panel; getMapAsync hands over the map once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
  private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
  private GoogleMapOptions options;
  private GoogleMap map;

  public static SupportMapFragment newInstance(GoogleMapOptions options) {
    SupportMapFragment fragment = new SupportMapFragment();
    fragment.options = options;
    return fragment;
  }

  public GoogleMapOptions getOptions() {
    return options;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Unlike the real SupportMapFragment, which shows an interactive map, this stub's view is a
    // grey, centred TextView, and the GoogleMap is built on that text view.
    TextView view = new TextView(inflater.getContext());
    view.setGravity(Gravity.CENTER);
    view.setBackgroundColor(0xffe0e0e0);
    map = new GoogleMap(view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
    pendingCallbacks.clear();
    for (OnMapReadyCallback callback : callbacks) {
      callback.onMapReady(map);
    }
  }

  public void getMapAsync(final OnMapReadyCallback callback) {
    if (map != null && getView() != null) {
      getView().post(new Runnable() {
        @Override
        public void run() {
          callback.onMapReady(map);
        }
      });
    } else {
      pendingCallbacks.add(callback);
    }
  }
}
