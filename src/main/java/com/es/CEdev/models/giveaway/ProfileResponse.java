/*
 * Wraps the giveaway profile under data, which is null when the reply lacks it.
 */
package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileResponse {
    @SerializedName("data")
    @Expose
    public DailyGiveawayProfile profile;
}
