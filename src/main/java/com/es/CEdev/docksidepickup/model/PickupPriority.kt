/*
 * Ranks pickups from first to third, each rank carrying its number.
 */
package com.es.CEdev.docksidepickup.model

enum class PickupPriority(val value: Int) {

    FIRST(1),
    SECOND(2),
    THIRD(3)
}
