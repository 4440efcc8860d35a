/*
 * Pairs a customer id with an order id. It forms one element of the customer_orders list in
 * CancelDocksideOrdersRequest.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.SerializedName

data class CustomerOrder(
    @SerializedName("customer_id")
    private val customerId: String,
    @SerializedName("order_id")
    private val orderId: String
)
