/*
 * Gson model for a part cross-reference reply: the JSON "data" array becomes items, one entry per
 * crossed part.
 */
package com.es.CEdev.models.partlookup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartCrossResponse {

    /**
     * Stays null when the reply has no "data" key, so callers must check it before iterating.
     */
    @SerializedName("data")
    @Expose
    public List<PartCrossItem> items = null;

    public class PartCrossItem {

        @SerializedName("part_description")
        @Expose
        public String partDescription;
        @SerializedName("part_number")
        @Expose
        public String partNumber;
        @SerializedName("manufacturer")
        @Expose
        public String manufacturer;

    }

}
