/*
 * Outer envelope whose data key holds the DocksidePickupResponse, which may be null.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.SerializedName

data class DocksidePickupResult(
        @SerializedName("data")
        val docksidePickupResponse: DocksidePickupResponse?
)
