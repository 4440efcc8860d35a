/*
 * Stand-in for the Places compatibility library's AutocompleteFilter (not served by any
 * registry): the country predictions are restricted to. Place type codes mean nothing to the
 * geocoder that the stand-in asks, so they are not kept.
 */
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {

    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public static class Builder {
        private String country;

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
