/*
 * Stand-in for the Google Maps camera move (see MapView): a list of markers has no camera.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {
}
