/*
 * Gson envelope whose single InventoryItem is read from the JSON data key.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

public class InventoryItemResponse {

    @SerializedName("data")
    public InventoryItem inventoryItem;

}
