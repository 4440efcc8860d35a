/*
 * Stand-in for the Places compatibility library's GeoDataClient (not served by any registry):
 * predictions for a query are the addresses that android.location.Geocoder finds for it,
 * restricted to the filter's country.
 */
package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoDataClient {

    private static final int MAX_RESULTS = 5;
    private final Context context;

    GeoDataClient(Context context) {
        this.context = context;
    }

    /**
     * Ignores bounds and geocodes on the calling thread, returning a finished task; the public
     * client queries the Places service asynchronously, biased by bounds.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(query, MAX_RESULTS);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
                String country = filter == null ? null : filter.getCountry();
                if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(address.getCountryCode())) continue;
                predictions.add(AutocompletePrediction.of(address, query));
            }
            return Tasks.forResult(new AutocompletePredictionBufferResponse(predictions));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
