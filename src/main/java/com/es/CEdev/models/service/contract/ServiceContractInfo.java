/*
 * Wraps the list of service plans found under the plan_info JSON key.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceContractInfo {

    @Expose
    @SerializedName("plan_info")
    public List<PlanInfo> planInfo;

}
