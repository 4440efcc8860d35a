package com.es.CEdev.utils

import com.es.CEdev.models.inventory.SupplierItem
import com.es.CEdev.models.inventory.stock.ListItem

object ItemListSorter {

    /**
     * Sorts a list of ListItem objects by their ordered label in ascending order.
     */
    @JvmStatic
    fun sortByOrderedLabel(originalList: List<ListItem>): List<ListItem> {
        // Update the ordered labels for each item
        originalList.forEach { it.updateOrderedLabel() }
        // sortedWith is stable, so items with equal labels keep their input order. The labels are
        // updated on the caller's own items before sorting.
        return originalList.sortedWith(compareBy { it.orderedLabel }).toMutableList()
    }

    /**
     * Sorts a list of ListItem objects by their job order label in ascending order.
     */
    @JvmStatic
    fun sortByJobOrderLabel(originalList: List<ListItem>): List<ListItem> {
        // Update the job order labels for each item
        originalList.forEach { it.updateJobOrderLabel() }
        return originalList.sortedWith(compareBy { it.jobOrderLabel }).toMutableList()
    }

    /**
     * Sorts a list of SupplierItem objects by their summary in ascending order.
     */
    @JvmStatic
    fun sortBySummary(originalList: List<SupplierItem>): List<SupplierItem> {
        // Update the summary for each item
        originalList.forEach { it.updateSummary() }
        return originalList.sortedWith(compareBy { it.summary }).toMutableList()
    }

    /**
     * Sorts a list of ListItem objects by their manual pick label in ascending order.
     */
    @JvmStatic
    fun sortByManualPickLabel(originalList: List<ListItem>): List<ListItem> {
        // Update the manual pick labels for each item
        originalList.forEach { it.updateManualPickLabel() }
        return originalList.sortedWith(compareBy { it.manualPickLabel }).toMutableList()
    }

    /**
     * Builds a 22-character code when each part fits in 7 characters. For example, stock 5, sourceListId
     * 42, sequence 7 and product "AB" give "0" + "0000042" + "0000007" + "AB00000".
     */
    @JvmStatic
    fun buildProductCode(
        stockOnHand: Int?,
        sourceListId: Long,
        sequence: Long,
        productNumber: String,
    ): String {
        // A null or non-positive stock counts as out of stock and gives the prefix "1".
        val digitSkuName =
            digitSku((stockOnHand ?: 0) > 0) + padTo7(sourceListId) + padTo7(sequence) + padTo7(productNumber)
        return digitSkuName
    }

    private fun padTo7(value: Long?): String {
        val valueStr = (value ?: 0).toString()
        // Numbers longer than 7 digits are kept whole, because zeros returns nothing for a count
        // below 1.
        return zeros(7 - valueStr.length) + valueStr
    }

    // Strings shorter than 7 characters are padded with zeros on the right
    private fun padTo7(value: String?): String {
        val valueStr = value ?: ""
        // Strings of 7 or more characters are returned whole, not cut down.
        return if (valueStr.length >= 7) valueStr else value + zeros(7 - valueStr.length)
    }

    // Returns the given number of zeros, or an empty string if count is below 1
    private fun zeros(count: Int): String {
        var zeros = ""
        for (i in 1..count) {
            zeros += "0"
        }
        return zeros
    }

    private fun digitSku(value: Boolean): String {
        return if (value) "0" else "1"
    }
}
