/*
 * Queue details for one dockside order: its position, an optional status and ticket number, and a
 * loading-ready flag. DocksideCardOrder compares positionInQueue and checks currentStatus; the
 * private flag is read only through isReadyForLoading.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DocksideDetails(
        @Expose
        @SerializedName("position_in_queue")
        val positionInQueue: Int,
        @Expose
        @SerializedName("current_status")
        val currentStatus: String?,
        @Expose
        @SerializedName("ticket_number")
        val ticketNumber: String?,
        @Expose
        @SerializedName("ready_for_loading")
        private val readyForLoading: Boolean
) {
    fun isReadyForLoading() = readyForLoading
}
