/*
 * Holds one replaced part from a service history entry: its description, part number, service
 * reason code, free-text comment and replacement date, all kept as strings straight from the JSON.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReplacedPart {

    @Expose
    @SerializedName("part_description")
    public String partDescription;

    @Expose
    @SerializedName("part_num")
    public String partNum;

    @Expose
    @SerializedName("service_reason_code")
    public String serviceReasonCode;

    @Expose
    @SerializedName("service_comment")
    public String serviceComment;

    @Expose
    @SerializedName("replace_date")
    public String replaceDate;

}
