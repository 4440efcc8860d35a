/*
 * Request body for fetching dockside pickup data. Some wire keys differ from the property names:
 * customerEmail is sent as customer_unique_id and customerIds as customers. regionCode may be
 * null.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.SerializedName

data class DocksidePickUpGetRequest(
        @SerializedName("branch_id")
        val branchId: String,
        @SerializedName("customer_unique_id")
        val customerEmail: String,
        @SerializedName("customers")
        val customerIds: List<Int>,
        @SerializedName("limit")
        private val limit: Int,
        @SerializedName("create_date_min")
        private val createDateMin: String,
        @SerializedName("region_code")
        val regionCode: String?
)
