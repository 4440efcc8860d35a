/*
 * Holds a failed part's description and part number as read from JSON.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FailedPart {

    @Expose
    @SerializedName("part_description")
    public String partDescription;

    @Expose
    @SerializedName("part_num")
    public String partNum;

}
