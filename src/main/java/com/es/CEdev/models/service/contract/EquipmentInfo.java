package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Contract details nested under PlanInfo.contractInfo. Owner and address are plain strings here,
 * unlike the Owner and Address2 objects on WarrantyRecord. Dates stay unparsed strings.
 */
public class EquipmentInfo {

    @Expose
    @SerializedName("contract_number")
    public String contractNumber;
    @Expose
    @SerializedName("owner")
    public String owner;
    @Expose
    @SerializedName("address")
    public String address;
    @Expose
    @SerializedName("model")
    public String model;
    @Expose
    @SerializedName("service_provider_id")
    public String serviceProviderId;
    @Expose
    @SerializedName("phone")
    public String phone;
    @Expose
    @SerializedName("purchase_date")
    public String purchaseDate;
    @Expose
    @SerializedName("model_num")
    public String modelNum;
    @Expose
    @SerializedName("serial_num")
    public String serialNum;
    @Expose
    @SerializedName("service_provider")
    public String serviceProvider;
    @Expose
    @SerializedName("install_date")
    public String installDate;

}
