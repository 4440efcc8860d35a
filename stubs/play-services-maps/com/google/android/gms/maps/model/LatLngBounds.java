/*
 * Stand-in for the Google Maps LatLngBounds (see com.google.android.gms.maps.MapView): only the
 * type, which the Places stand-in's prediction query takes; the app passes no bounds.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
}
