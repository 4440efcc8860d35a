/*
 * Request body that pairs a request id and a supplier id with a completion flag and PickLine
 * entries; items starts empty, so lines can be added without a null check.
 */
package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItemRequest {

    @SerializedName("request_id")
    public String requestId;

    @SerializedName("supplier_id")
    public String supplierId;

    @SerializedName("completed")
    public Boolean completed;

    @SerializedName("items")
    public List<PickLine> items = new ArrayList<>();

}
