/*
 * Gson-only model of a list entry: its list id, parent list id, parent list item id, quantity and
 * item id. It has no Parcel support.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

public class ListItem {

    @SerializedName("list_id")
    public Integer listId;

    @SerializedName("parent_list_id")
    public Integer parentListId;

    @SerializedName("parent_list_item_id")
    public Integer parentListItemId;

    @SerializedName("qty")
    public Integer qty;

    @SerializedName("list_item_id")
    public Integer listItemId;

}
