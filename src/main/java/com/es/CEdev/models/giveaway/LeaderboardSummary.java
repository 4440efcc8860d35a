package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The top entrants and the user's own standing. An empty summary has no leaders.
 */
public class LeaderboardSummary {
    @SerializedName("leaders")
    @Expose
    public List<LeaderboardEntry> leaders = new ArrayList<>();
    @SerializedName("registered")
    @Expose
    public Boolean registered;
    @SerializedName("entry_count")
    @Expose
    public Integer entryCount;
}
