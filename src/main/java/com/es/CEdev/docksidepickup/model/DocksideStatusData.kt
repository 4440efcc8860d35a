/*
 * Payload of the dockside status reply: card orders under orders and an optional queue status.
 * Both fields are private, so callers read them through the getters.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DocksideStatusData (
    @Expose
    @SerializedName("orders")
    private val docksideCardOrders: List<DocksideCardOrder>,
    @Expose
    @SerializedName("queue_status")
    private val queueStatus: QueueStatus?
) {
    fun getDocksideCardOrders() = docksideCardOrders

    fun getQueueStatus() = queueStatus
}
