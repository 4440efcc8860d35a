/*
 * Request body that sends one Claim together with the submitter's username, a manufacturer id list
 * and an optional claim id; save starts true and claim starts as an empty Claim.
 */
package com.es.CEdev.models.claims;

import androidx.room.Entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Entity
public class ClaimBodyPostModel {
    @SerializedName("username")
    public String username = "";

    @SerializedName("save")
    public Boolean save = true;

    @SerializedName("manufacturer_id")
    public List<String> manufacturer = new ArrayList<>();

    @SerializedName("claim_id")
    public Integer claimId;

    @SerializedName("claim")
    public Claim claim = new Claim();
}
