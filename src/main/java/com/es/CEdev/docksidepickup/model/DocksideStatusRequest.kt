/*
 * Request body for dockside status at a branch. All four fields are non-null, and email goes out
 * under customer_unique_id.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.SerializedName

data class DocksideStatusRequest(
    @SerializedName("branch_id")
    private val branchId: String,
    @SerializedName("customers")
    private val customerIds: List<Int>,
    @SerializedName("region_code")
    private val regionCode: String,
    @SerializedName("customer_unique_id")
    private val email: String
)
