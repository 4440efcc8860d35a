/*
 * Wraps the leaderboard summary from data; an absent key leaves an empty summary, not null.
 */
package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LeaderboardResponse {
    @SerializedName("data")
    @Expose
    public LeaderboardSummary summary = new LeaderboardSummary();
}
