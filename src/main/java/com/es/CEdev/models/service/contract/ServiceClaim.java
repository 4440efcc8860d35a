/*
 * Holds one claim from a warranty record's claim history, with its dates and codes kept as
 * strings.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceClaim {

    @Expose
    @SerializedName("claim_num")
    public String claimNumber;
    @Expose
    @SerializedName("service_date")
    public String serviceDate;
    @Expose
    @SerializedName("component_code")
    public String componentCode;
    @Expose
    @SerializedName("defect_code")
    public String defectCode;
    /**
     * Stays null, not an empty list, when the JSON has no parts key.
     */
    @Expose
    @SerializedName("parts")
    public List<ReplacementPart> parts = null;
    @Expose
    @SerializedName("service_explanation")
    public String serviceExplanation;

}
