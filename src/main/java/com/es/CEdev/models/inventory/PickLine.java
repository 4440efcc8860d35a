/*
 * Pairs an order line number with the quantity picked for it, as Gson JSON fields.
 */
package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

public class PickLine {

    @SerializedName("item_line_number")
    public Integer itemLineNumber;

    @SerializedName("pick_qty")
    public Integer pickQty;

}
