package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope for inventory count response.
 */
public class InventoryEnvelope {

    /**
     * A single inventory level under the "data" key; null if absent.
     */
    @SerializedName("data")
    public InventoryLevel data;

}
