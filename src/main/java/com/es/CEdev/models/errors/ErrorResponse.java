/*
 * Gson target for an error body whose errors array is read into ServiceResponse entries; the list
 * stays null when the key is absent.
 */
package com.es.CEdev.models.errors;

import com.es.CEdev.models.service.ServiceResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorResponse {

    @Expose
    @SerializedName("errors")
    public List<ServiceResponse> errors = null;

}
