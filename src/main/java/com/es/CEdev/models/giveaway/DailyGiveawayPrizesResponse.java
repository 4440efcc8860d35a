package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The prize list: one or more sets of daily prizes, the current set first.
 */
public class DailyGiveawayPrizesResponse {
    @SerializedName("data")
    @Expose
    public List<DailyGiveawayPrizes> prizes = new ArrayList<>();

    public static class DailyGiveawayPrizes implements Serializable {
        @SerializedName("prizes")
        @Expose
        public List<DailyGiveawayPrize> prizes = new ArrayList<>();
    }
}
