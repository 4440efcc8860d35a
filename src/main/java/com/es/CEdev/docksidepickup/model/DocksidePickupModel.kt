/*
 * One row of a dockside pickup list. rowType picks a header, order or notification-type row, and
 * headerTitle is a string resource id.
 */
package com.es.CEdev.docksidepickup.model

import androidx.annotation.StringRes
import com.es.CEdev.models.notification.NotificationType
import com.es.CEdev.models.list.Order

data class DocksidePickupModel(
        @StringRes val headerTitle: Int,
        val rowType: RowType,
        val isCheckInAllowed: Boolean = true,
        val expressOrder: Order? = null,
        val notificationType: NotificationType? = null,
        var vehicleType: String? = null,
        var vehicleLocation: String? = null
)
