/*
 * Gson model for a job's list id, name, date, coordinates held as strings, and id, with its lines
 * as nested JobItem objects under items.
 */
package com.es.CEdev.models.inventory.job;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JobPayload {

    @SerializedName("list_id")
    public Integer listId;

    @SerializedName("job_name")
    public String jobName;

    @SerializedName("job_date")
    public String jobDate;

    @SerializedName("job_latitude")
    public String latitude;

    @SerializedName("job_longitude")
    public String longitude;

    @SerializedName("job_id")
    public Integer jobId;

    @SerializedName("items")
    public List<JobItem> items;

}
