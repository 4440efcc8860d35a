/*
 * Stand-in for the Places compatibility library (com.google.android.libraries.places.compat),
 * which no registry serves. Google's Places service is not rebuilt: address predictions come from
 * the platform Geocoder. Only the members the app calls.
 */
package com.google.android.libraries.places.compat;

import android.content.Context;

public class Places {

    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient(context);
    }
}
