/*
 * Flattens an OrderList for display: editable orders first, then the rest, with each group
 * preceded by a header Order built from a string resource.
 */
package com.es.CEdev.utils

import com.es.Baker.R
import com.es.CEdev.models.inventory.job.Order
import com.es.CEdev.models.inventory.job.OrderList

/**
 * The ShoppingListGrouper object contains the logic for grouping shopping lists.
 */
object ShoppingListGrouper {

    @JvmStatic
    fun groupShoppingLists(availableShoppingListResult: OrderList): List<Order> {
        // partition keeps input order, so [A editable, B, C editable] ends as [in-progress header,
        // A, C, completed header, B].
        val (inProgress, completed) = availableShoppingListResult.orders.partition { it.isEditable }

        val inProgressMutable = inProgress.toMutableList()
        val completedMutable = completed.toMutableList()

        // Empty groups get no header, so an OrderList with no orders gives an empty list.
        if (inProgressMutable.isNotEmpty()) {
            inProgressMutable.add(0, Order(R.string.truck_shopping_list_header_in_progress))
        }

        if (completedMutable.isNotEmpty()) {
            completedMutable.add(0, Order(R.string.truck_shopping_list_header_completed))
        }

        inProgressMutable.addAll(completedMutable)
        return inProgressMutable
    }
}
