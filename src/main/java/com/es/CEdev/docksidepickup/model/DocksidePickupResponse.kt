/*
 * Payload of a dockside pickup fetch: notification types under notification_types and orders under
 * orders. Either list may be null.
 */
package com.es.CEdev.docksidepickup.model

import com.es.CEdev.models.notification.NotificationType
import com.es.CEdev.models.list.Order
import com.google.gson.annotations.SerializedName

data class DocksidePickupResponse(
        @SerializedName("notification_types")
        val notificationType: List<NotificationType>?,
        @SerializedName("orders")
        val expressOrders: List<Order>?
)
