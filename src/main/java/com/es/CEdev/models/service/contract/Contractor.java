/*
 * Holds a contractor's name, phone number and nested Address as read from JSON.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contractor {

    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("phone_num")
    public String phoneNum;
    @Expose
    @SerializedName("address")
    public Address address;

    /**
     * These getters return an empty string for a missing value; address has no such guard and may
     * be null.
     */
    public String getName() { return name != null ? name : ""; }
    public String getPhoneNum() { return phoneNum != null ? phoneNum : ""; }

}
