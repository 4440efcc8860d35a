package com.es.CEdev.models.dbModels;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A scanned list item kept on the device: its counted and ordered quantities and the list it
 * belongs to.
 */
@Entity
public class ScanListItemEntity {
    @PrimaryKey
    public int itemId;
    @ColumnInfo(name = "count_qty")
    public int countQty;
    @ColumnInfo(name = "order_qty")
    public int orderQty;
    @ColumnInfo(name = "list_id")
    public int listId;
}
