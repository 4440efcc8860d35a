/*
 * Holds a dockside selection flag, its requestor and an error text, all nullable.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.SerializedName

data class Dockside(
        @SerializedName("selected") val selected: Boolean?,
        @SerializedName("requestor") val requestor: String?,
        @SerializedName("error") val error: String?
) {
    fun isSelected(): Boolean {
        // A null selected flag counts as not selected.
        return this.selected ?: false
    }
}
