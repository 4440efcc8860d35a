/*
 * Gson model of a geocoding response: a status string and result items, each with address
 * components and a location. The static helpers scan one item's component list in order and pick
 * fields by their type tags. They return an empty string when nothing matches, so callers get a
 * string even for an empty list.
 */
package com.es.CEdev.models.geocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class GeocodeResult {

    /**
     * One piece of an address, tagged by one or more type strings such as "locality" or
     * "postal_code".
     */
    public class AddressComponent {

        @Expose
        @SerializedName("short_name")
        public String shortName;

        @Expose
        @SerializedName("long_name")
        public String longName;

        @Expose
        @SerializedName("types")
        public List<String> types;
    }

    public class Coordinates {

        /**
         * BigDecimal keeps the coordinates exactly as parsed from the text.
         */
        @Expose
        @SerializedName("lat")
        public BigDecimal lat;

        @Expose
        @SerializedName("lng")
        public BigDecimal lng;
    }

    public class Geometry {

        @Expose
        @SerializedName("location")
        public Coordinates location;
    }

    public class GeocodeResultItem {

        @Expose
        @SerializedName("address_components")
        public List<AddressComponent> addressComponents;

        @Expose
        @SerializedName("geometry")
        public Geometry geometry;
    }

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("results")
    public List<GeocodeResultItem> results;

    public static String extractPostalCode(List<AddressComponent> addressComponents) {
        String zipCode = "";
        for (AddressComponent addressComponent : addressComponents) {
            // Only the first postal_code component counts; the break ignores any later ones.
            if (addressComponent.types.contains("postal_code")) {
                zipCode = addressComponent.longName;
                break;
            }
        }
        return zipCode;
    }

    public static String extractCountry(List<AddressComponent> addressComponents) {
        String country = "";
        for (AddressComponent addressComponent : addressComponents) {
            // A component needs both the country and political tags; its short name is returned.
            if (addressComponent.types.contains("country") && addressComponent.types.contains("political")) {
                country = addressComponent.shortName;
                break;
            }
        }
        return country;
    }

    public static String extractState(List<AddressComponent> addressComponents) {
        String state = "";
        for (AddressComponent addressComponent : addressComponents) {
            // A component needs both the administrative_area_level_1 and political tags; its short
            // name is returned.
            if (addressComponent.types.contains("administrative_area_level_1") && addressComponent.types.contains("political")) {
                state = addressComponent.shortName;
                break;
            }
        }
        return state;
    }

    public static String extractCity(List<AddressComponent> addressComponents) {
        String city = "";
        // Each component is tested for locality first, then for sublocality with
        // sublocality_level_1, so whichever qualifying component comes first in the list decides
        // the city, and a sublocality listed before the locality wins.
        for (AddressComponent addressComponent : addressComponents) {
            if (addressComponent.types.contains("locality") && addressComponent.types.contains("political")) {
                city = addressComponent.longName;
                break;
            } else if (addressComponent.types.contains("sublocality") && addressComponent.types.contains("sublocality_level_1")) {
                city = addressComponent.longName;
                break;
            }
        }
        return city;
    }

    public static String buildStreetAddress(List<AddressComponent> addressComponents) {
        String streetAddress = "";
        String streetNumber = "";
        String streetName = "";
        String spacer = "";
        for (AddressComponent addressComponent : addressComponents) {
            // All tags of a component are checked, but only the first street_number and the first
            // route are kept; spacer becomes a space only once a route is found.
            for (String type : addressComponent.types) {
                if (streetNumber.isEmpty() && type.equals("street_number")) {
                    streetNumber = addressComponent.shortName;
                } else if (streetName.isEmpty() && type.equals("route")) {
                    streetName = addressComponent.shortName;
                    spacer = " ";
                }
            }
            // Stops early once both parts are known.
            if ((!streetNumber.isEmpty()) && (!streetName.isEmpty()))
                break;
        }
        // For number "12" and route "Main St" this gives "12 Main St"; with no route it is just
        // "12".
        streetAddress = streetNumber + spacer + streetName;
        return streetAddress;
    }
}
