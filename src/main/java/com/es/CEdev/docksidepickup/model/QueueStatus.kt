/*
 * Holds a queue snapshot read through Gson's JSON names: an inactivity flag and two position
 * strings. An empty position string counts as no entry at that position.
 */
package com.es.CEdev.docksidepickup.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class QueueStatus(
    @Expose
    @SerializedName("inactivity_flag")
    val inactivityFlag : Boolean,
    @Expose
    @SerializedName("position_1")
    val positionOne: String,
    @Expose
    @SerializedName("position_2")
    val positionTwo: String) {

    fun hasPositionOne() = positionOne.isNotEmpty()

    fun hasPositionTwo() = positionTwo.isNotEmpty()
}
