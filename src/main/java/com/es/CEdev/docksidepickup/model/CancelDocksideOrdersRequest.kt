/*
 * Request body for cancelling dockside orders at a branch. Gson writes the private fields by
 * reflection under the snake_case keys given.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.SerializedName

data class CancelDocksideOrdersRequest(
    @SerializedName("branch_id")
    private val branchId: Long,
    @SerializedName("customer_unique_id")
    private val customerUniqueId: String,
    @SerializedName("customer_orders")
    private val customerOrders: List<CustomerOrder>,
    @SerializedName("region_code")
    private val regionCode: String
)
