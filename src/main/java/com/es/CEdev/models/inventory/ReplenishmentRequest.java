/*
 * Request body for a replenishment request: list id, approval flag, type, requester email and
 * Supplier entries, with no source or item lines; the supplier list starts empty.
 */
package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The Payload for a new Replenishment Request.
 */
public class ReplenishmentRequest {

    @SerializedName("list_id")
    public Integer listId;

    @SerializedName("approved")
    public Boolean approved;

    @SerializedName("replenishment_type")
    public String replenishmentType;

    @SerializedName("requestor_user_email")
    public String requestorUserEmail;

    @SerializedName("suppliers")
    public List<Supplier> suppliers = new ArrayList<>();

}
