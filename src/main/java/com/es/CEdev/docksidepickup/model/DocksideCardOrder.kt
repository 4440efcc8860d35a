/*
 * Wraps one order from the dockside status reply. It carries the order's queue details, payment
 * flags and identifiers, and its methods answer simple checks about it.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DocksideCardOrder (
    @Expose
    @SerializedName("dockside")
    val docksideDetails: DocksideDetails,
    @Expose
    @SerializedName("is_paid")
    private val isPaid: Boolean,
    @Expose
    @SerializedName("is_cash")
    private val isCash: Boolean,
    @Expose
    @SerializedName("order_id")
    private val orderId: String,
    @Expose
    @SerializedName("po_number")
    private val poNumber: String
) {
    fun getOrderId() = orderId

    /**
     * A PO number, when present, is the reference shown. For example, poNumber "" with orderId
     * "A1" gives "A1".
     */
    fun getReferenceNumber() = if (poNumber.isEmpty()) orderId else poNumber

    fun hasCurrentStatus(): Boolean {
        val currentStatus = docksideDetails.currentStatus
        // Both a null and an empty status count as having no current status.
        return currentStatus != null && currentStatus.isNotEmpty()
    }

    fun matchesQueuePosition(position: Int): Boolean {
        docksideDetails.positionInQueue
        // True only for an exact match of the order's queue position.
        return docksideDetails.positionInQueue == position
    }
    /**
     * Cash is due only when the order is both unpaid and a cash order.
     */
    fun isCashDue() = !isPaid && isCash
}
