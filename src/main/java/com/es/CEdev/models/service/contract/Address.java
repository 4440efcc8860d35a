/*
 * Holds a postal address as plain strings that Gson fills from snake_case JSON keys; because it is
 * Serializable, it can be stored with Java serialization, for example inside a Bundle or Intent
 * extra.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Address implements Serializable {

    @Expose
    @SerializedName("address_1")
    public String address1;
    @Expose
    @SerializedName("address_2")
    public String address2;
    @Expose
    @SerializedName("city")
    public String city;
    @Expose
    @SerializedName("region")
    public String region;
    @Expose
    @SerializedName("postcode")
    public String postcode;
    @Expose
    @SerializedName("country")
    public String country;

}
