/*
 * Gson model carrying a single supplier id string under supplier_id.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

public class SupplierRequest {

    @SerializedName("supplier_id")
    public String supplierId;

}
