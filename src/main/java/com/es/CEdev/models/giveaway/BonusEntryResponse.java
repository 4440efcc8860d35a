package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to a bonus entry post; a data status of 1 means the entry was counted.
 */
public class BonusEntryResponse {
    @SerializedName("data")
    @Expose
    public Data data = new Data();

    public static class Data {
        @SerializedName("status")
        @Expose
        public int status;
    }
}
