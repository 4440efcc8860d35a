/*
 * Unwraps the warranty record that the response JSON carries under data.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WarrantyResponse {

    @Expose
    @SerializedName("data")
    public WarrantyRecord data;

}
