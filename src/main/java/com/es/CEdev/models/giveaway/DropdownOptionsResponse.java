/*
 * Holds each drop-down choice that Gson reads from data; an absent key leaves the list empty.
 */
package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DropdownOptionsResponse {
    @SerializedName("data")
    @Expose
    public List<SpinnerOption> options = new ArrayList<>();
}
