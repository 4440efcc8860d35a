/*
 * Gson model for a part search reply, mapping the JSON "data" array to items that each carry model
 * and part fields.
 */
package com.es.CEdev.models.partlookup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartSearchResponse {

    /**
     * Null, not empty, when the reply lacks a "data" key.
     */
    @SerializedName("data")
    @Expose
    public List<PartSearchItem> items = null;

    public class PartSearchItem {

        @SerializedName("part_description")
        @Expose
        public String partDescription;
        @SerializedName("model_number")
        @Expose
        public String modelNumber;
        @SerializedName("model_description")
        @Expose
        public String modelDescription;
        @SerializedName("brand")
        @Expose
        public String brand;
        @SerializedName("part_number")
        @Expose
        public String partNumber;
        /**
         * A primitive, so a missing or null key leaves it false rather than null.
         */
        @SerializedName("has_supersedes")
        @Expose
        public boolean hasSupersedes;
    }
}
