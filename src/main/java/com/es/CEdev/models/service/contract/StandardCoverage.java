/*
 * Holds one standard coverage entry from JSON: type, length, description, original owner, status
 * and start and end dates. All of these stay strings without parsing, so sorting them compares
 * text, not dates.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StandardCoverage {

    @Expose
    @SerializedName("coverage_type")
    public String coverageType;
    @Expose
    @SerializedName("coverage_length")
    public String coverageLength;
    @Expose
    @SerializedName("coverage_description")
    public String coverageDescription;
    @Expose
    @SerializedName("original_equipment_owner")
    public String originalEquipmentOwner;
    @Expose
    @SerializedName("start_date")
    public String startDate;
    @Expose
    @SerializedName("end_date")
    public String endDate;
    @Expose
    @SerializedName("status")
    public String status;

}
