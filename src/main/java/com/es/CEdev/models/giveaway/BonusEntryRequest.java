package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a bonus entry post. An unset option is left out of the JSON.
 */
public class BonusEntryRequest {
    @SerializedName("entry_id")
    @Expose
    public String entryId;
    @SerializedName("option")
    @Expose
    public String option;
}
