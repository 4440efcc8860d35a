/*
 * Gson wrapper that reads a list of Claims from the "data" key.
 */
package com.es.CEdev.models.claims;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClaimsModelData {
    @SerializedName("data")
    public List<Claim> claimModelList;
}
