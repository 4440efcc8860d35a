/*
 * Stand-in for the Google Maps GoogleMap (see MapView): markers are added to and cleared from the
 * map view; the map type, camera and my-location layer have nothing to draw on.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void clear() {
        view.clearPins();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        view.addPin(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }
}
