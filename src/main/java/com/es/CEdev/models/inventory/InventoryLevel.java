/*
 * Gson target for one inventory record, keyed by list and list-item ids, with in-stock, ordered,
 * branch-level and original counts. Integer fields stay null when their keys are missing, so
 * callers must check them before unboxing.
 */
package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

/**
 * The details of the current inventory for a specific item and branch.
 */
public class InventoryLevel {

    @SerializedName("list_id")
    public Integer listId;

    @SerializedName("list_item_id")
    public Integer listItemId;

    @SerializedName("qty_in_stock")
    public Integer qtyInStock;

    @SerializedName("qty_ordered")
    public Integer qtyOrdered;

    @SerializedName("branch_inventory_level")
    public Integer branchInventoryLevel;

    @SerializedName("branch_id")
    public String branchId;

    @SerializedName("original_qty")
    public Integer originalQty;

}
