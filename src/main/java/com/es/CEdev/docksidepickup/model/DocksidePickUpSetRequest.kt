/*
 * Request body that sets dockside pickup details for a customer at a branch. It carries the
 * vehicle type and location, the chosen orders under customer_orders and the chosen notification
 * types. Only the branch, name and customer_unique_id fields are non-null. customerEmail goes out
 * as customer_unique_id.
 */
package com.es.CEdev.docksidepickup.model

import com.es.CEdev.models.notification.NotificationType
import com.es.CEdev.models.list.Order
import com.google.gson.annotations.SerializedName

data class DocksidePickUpSetRequest(
        @SerializedName("branch_id")
        private val branchId: String,
        @SerializedName("customer_name")
        private val customerName: String,
        @SerializedName("customer_unique_id")
        private val customerEmail: String,
        @SerializedName("region_code")
        private val regionCode: String?,
        @SerializedName("vehicle_type")
        private val vehicleType: String?,
        @SerializedName("vehicle_location")
        private val vehicleLocation: String?,
        @SerializedName("customer_orders")
        private val selectedExpressOrders: List<Order>?,
        @SerializedName("notification_types")
        private val notifications: List<NotificationType>?
)
