package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One service plan in ServiceContractInfo. The coverage dates are strings, and contract is
 * null when absent.
 */
public class PlanInfo {

    @Expose
    @SerializedName("plan_number")
    public String planNumber;
    @Expose
    @SerializedName("plan_name")
    public String planName;
    @Expose
    @SerializedName("plan_type")
    public String planType;
    @Expose
    @SerializedName("coverage_start_date")
    public String coverageStartDate;
    @Expose
    @SerializedName("coverage_end_date")
    public String coverageEndDate;
    @Expose
    @SerializedName("contract_info")
    public EquipmentInfo contract;

}
