package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Contract details nested under PlanInfo.contract. Owner and address are plain strings here,
 * unlike the Owner and Address objects on WarrantyRecord. Dates stay unparsed strings.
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
    public String providerId;
    @Expose
    @SerializedName("phone")
    public String phoneNumber;
    @Expose
    @SerializedName("purchase_date")
    public String datePurchased;
    @Expose
    @SerializedName("model_num")
    public String modelNumber;
    @Expose
    @SerializedName("serial_num")
    public String serialNumber;
    @Expose
    @SerializedName("service_provider")
    public String serviceProvider;
    @Expose
    @SerializedName("install_date")
    public String installDate;

}
