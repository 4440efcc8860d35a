/*
 * Request body for a replenishment order: list id, approval flag, type, source and requester
 * email, plus supplier entries and ListItem order lines. Both lists start empty, so callers can
 * append to them directly, and Gson writes them as JSON arrays.
 */
package com.es.CEdev.models.inventory;

import com.es.CEdev.models.inventory.stock.ListItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The Payload for a new Replenishment Order.
 */
public class ReplenishmentOrder {

    @SerializedName("list_id")
    public Integer listId;

    @SerializedName("approved")
    public Boolean approved;

    @SerializedName("replenishment_type")
    public String replenishmentType;

    @SerializedName("source")
    public String source;

    @SerializedName("requestor_user_email")
    public String requestorUserEmail;

    @SerializedName("suppliers")
    public List<Supplier> suppliers = new ArrayList<>();

    @SerializedName("order_items")
    public List<ListItem> orderItems = new ArrayList<>();

}
