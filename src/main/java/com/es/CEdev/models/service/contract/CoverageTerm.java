/*
 * Holds one extended coverage term from JSON, with its type, status and start and end dates kept
 * as unparsed strings.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CoverageTerm {

    @Expose
    @SerializedName("coverage_type")
    public String coverageType;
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
