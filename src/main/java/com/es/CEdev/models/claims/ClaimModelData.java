/*
 * Gson wrapper that reads one Claim from a top-level "data" key.
 */
package com.es.CEdev.models.claims;

import com.google.gson.annotations.SerializedName;

public class ClaimModelData {
    @SerializedName("data")
    public Claim claimModel;
}
