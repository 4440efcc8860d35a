/*
 * Gson model for a supersedes reply: each entry of the JSON "data" array names a superseding part
 * and its manufacturer.
 */
package com.es.CEdev.models.partlookup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SupersedesResponse {

    /**
     * Stays null if the reply has no "data" key.
     */
    @SerializedName("data")
    @Expose
    public List<SupersedesItem> items = null;

    public class SupersedesItem {
        @SerializedName("supersedes_part")
        @Expose
        public String supersedesPart;
        @SerializedName("manufacturer")
        @Expose
        public String manufacturer;
    }
}
