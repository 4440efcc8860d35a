/*
 * Holds one service history entry as two lists, replaced parts and failed parts, each null when
 * its key is missing.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceHistory {

    @Expose
    @SerializedName("replacement_parts")
    public List<ReplacedPart> replacementParts = null;
    @Expose
    @SerializedName("failed_parts")
    public List<FailedPart> failedParts = null;

}
