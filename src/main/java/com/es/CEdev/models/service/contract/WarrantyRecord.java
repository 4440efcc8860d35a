/*
 * Holds one warranty lookup result parsed by Gson: equipment identity, dates, coverage, claim and
 * service history, owner, service plans, contractor and install address. Each plain String field
 * has a getter that turns null into an empty string, and the three model helpers build on those
 * getters to choose between model and discreteModelNum. Nested objects and lists have no getters
 * and stay null when their keys are missing.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WarrantyRecord {

    @Expose
    @SerializedName("serial_num")
    public String serialNum;
    @Expose
    @SerializedName("model")
    public String model;
    @Expose
    @SerializedName("model_details")
    public String modelDetails;
    @Expose
    @SerializedName("replacement_of_model_num")
    public String replacementOfModelNum;
    @Expose
    @SerializedName("replacement_of_serial_num")
    public String replacementOfSerialNum;
    @Expose
    @SerializedName("discrete_model_num")
    public String discreteModelNum;
    /**
     * The install address arrives both as this single string and as the structured
     * installAddressObject below; nothing in this class keeps the two in sync.
     */
    @Expose
    @SerializedName("install_address")
    public String installAddress;
    @Expose
    @SerializedName("policy_code")
    public String policyCode;
    @Expose
    @SerializedName("marked_as")
    public String markedAs;
    @Expose
    @SerializedName("install_date")
    public String installDate;
    @Expose
    @SerializedName("shipped_date")
    public String shippedDate;
    /**
     * Declared as Object, so Gson fills it with whatever the JSON holds, such as a String, a
     * Double or a map, and it has no empty-string getter.
     */
    @Expose
    @SerializedName("transfer_date")
    public Object transferDate;
    @Expose
    @SerializedName("register_date")
    public String registerDate;
    @Expose
    @SerializedName("coverage_terms")
    public String coverageTerms;
    @Expose
    @SerializedName("coverage")
    public Coverage coverage;
    @Expose
    @SerializedName("claim_history")
    public List<ServiceClaim> claimHistory;
    @Expose
    @SerializedName("service_history")
    public List<ServiceHistory> serviceHistory;
    @Expose
    @SerializedName("owner")
    public Owner owner;
    @Expose
    @SerializedName("service_contract_info")
    public ServiceContractInfo serviceContractInfo;
    @Expose
    @SerializedName("contractor")
    public Contractor contractor;
    @Expose
    @SerializedName("install_address_object")
    public Address installAddressObject;
    @Expose
    @SerializedName("certificate_url")
    public String certificateUrl;

    /**
     * Each getter returns an empty string for null, so callers can trim and compare the result
     * without null checks.
     */
    public String getSerialNum() { return serialNum != null ? serialNum : ""; }
    public String getModel() { return model != null ? model : ""; }
    public String getModelDetails() { return modelDetails != null ? modelDetails : ""; }
    public String getReplacementOfModelNum() { return replacementOfModelNum != null ? replacementOfModelNum : ""; }
    public String getReplacementOfSerialNum() { return replacementOfSerialNum != null ? replacementOfSerialNum : ""; }
    public String getDiscreteModelNum() { return discreteModelNum != null ? discreteModelNum : ""; }
    public String getInstallAddress() { return installAddress != null ? installAddress : ""; }
    public String getPolicyCode() { return policyCode != null ? policyCode : ""; }
    public String getMarkedAs() { return markedAs != null ? markedAs : ""; }
    public String getInstallDate() { return installDate != null ? installDate : ""; }
    public String getShippedDate() { return shippedDate != null ? shippedDate : ""; }
    public String getRegisterDate() { return registerDate != null ? registerDate : ""; }
    public String getCoverageTerms() { return coverageTerms != null ? coverageTerms : ""; }
    public String getCertificateUrl() { return certificateUrl != null ? certificateUrl : ""; }

    /**
     * Returns model unless model is blank and discreteModelNum is not. A whitespace-only model
     * with a blank discreteModelNum comes back untrimmed, for example "  ", whereas
     * getModelOrReplacement gives an empty string in that case.
     */
    public String getModelOrFallback() {
        String place = getModel();

        if (getModel().trim().isEmpty() && !getDiscreteModelNum().trim().isEmpty()) {
            place = getDiscreteModelNum();
        }

        return place;
    }

    /**
     * Prefers discreteModelNum, then model, then an empty string; it tests blankness on trimmed
     * values but returns the untrimmed ones. With model "X1" and discreteModelNum "D2", it returns
     * "D2".
     */
    public String getReplacementOrModel() {
        String place;

        if (!getDiscreteModelNum().trim().isEmpty()) {
            place = getDiscreteModelNum();
        } else if (!getModel().trim().isEmpty()) {
            place = getModel();
        } else {
            place = "";
        }

        return place;
    }

    /**
     * Makes the same checks in the opposite order, model first, so model "X1" and discreteModelNum
     * "D2" give "X1".
     */
    public String getModelOrReplacement() {
        String place;

        if (!getModel().trim().isEmpty()) {
            place = getModel();
        } else if (!getDiscreteModelNum().trim().isEmpty()) {
            place = getDiscreteModelNum();
        } else {
            place = "";
        }

        return place;
    }
}
