/*
 * Gson model carrying only the integer id read from the inventory_item_id key.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

public class InventoryItem {

    @SerializedName("inventory_item_id")
    public Integer inventoryItemId;

}
