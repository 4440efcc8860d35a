/*
 * Kinds of row in a dockside pickup list, chosen through DocksidePickupModel.rowType.
 */
package com.es.CEdev.docksidepickup.model

enum class RowType {
    DOCKSIDE_PICKUP_ORDER,
    DOCKSIDE_NOTIFICATION_TYPE,
    HEADER
}
