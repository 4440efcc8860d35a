/*
 * Gson model for one job line: its own id, a quantity, and the parent list and parent list item
 * ids it refers to.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

public class JobItem {

    @SerializedName("job_item_id")
    public Integer jobItemId;

    @SerializedName("qty")
    public Integer qty;

    @SerializedName("parent_list_id")
    public Integer parentListId;

    @SerializedName("parent_list_item_id")
    public Integer parentListItemId;

}
