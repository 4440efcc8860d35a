/*
 * Plain Gson model pairing an email address with a from date, a to date and a list-ids string,
 * each bound to its snake_case JSON key.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

public class EmailReport {

    @SerializedName("email_address")
    public String emailAddress;

    @SerializedName("from_date")
    public String fromDate;

    @SerializedName("to_date")
    public String toDate;

    @SerializedName("list_ids")
    public String listIds;

}
