/*
 * Stand-in for the Google Maps callback that receives the map (see MapView).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
