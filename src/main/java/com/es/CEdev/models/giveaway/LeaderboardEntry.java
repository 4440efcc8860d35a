/*
 * One leaderboard row; entries is an Integer and stays null when the JSON leaves it out.
 */
package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LeaderboardEntry {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("entries")
    @Expose
    public Integer entries;
}
