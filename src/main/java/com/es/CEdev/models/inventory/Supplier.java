/*
 * Names one supplier in a replenishment payload, with its special instructions and po_number
 * value, as Gson JSON fields.
 */
package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

public class Supplier {

    @SerializedName("supplier_id")
    public String supplierId;

    @SerializedName("special_instructions")
    public String specialInstructions;

    @SerializedName("po_number")
    public String poNumber;

}
