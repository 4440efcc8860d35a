/*
 * Outer envelope of the dockside status reply, holding the orders and queue status under data.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DocksideStatus (
    @Expose
    @SerializedName("data")
    private val data: DocksideStatusData
) {
    fun getStatusData() = data

    fun hasOrders(): Boolean {
        // True only when there is at least one order.
        return data.getDocksideCardOrders().size > 0
    }
}
