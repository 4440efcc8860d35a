/*
 * Maps a stock scan ListItem to a new job ListItem that belongs to the list with the given id and
 * points back to its source list and item.
 */
package com.es.CEdev.utils

import com.es.CEdev.models.inventory.stock.ListItem

object ScanListItemMapper {
    @JvmStatic
    fun toListEntry(scanListItem: ListItem, listQrId: Int): com.es.CEdev.models.inventory.job.ListItem {
        // The two ListItem types differ only by package, so the return type and constructor use
        // the full package name.
        return com.es.CEdev.models.inventory.job.ListItem().also { listEntry ->
            listEntry.listId = listQrId
            listEntry.parentListId = scanListItem.sourceListId
            // The quantity comes from the manual pick quantity, not from any other quantity on the
            // scan item.
            listEntry.qty = scanListItem.manualPickQty
            listEntry.parentListItemId = scanListItem.sourceListItemId

            // listItemId is copied only when the scan item reports a mismatch, and otherwise it
            // keeps the new object's default.
            if (scanListItem.hasListItemMismatch()) {
                listEntry.listItemId = scanListItem.listItemId
            }
        }
    }
}
