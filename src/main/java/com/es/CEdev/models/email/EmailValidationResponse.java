/*
 * Wraps the verdict on a checked address, read by Gson from the reply's result key.
 */
package com.es.CEdev.models.email;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailValidationResponse {
    @SerializedName("result")
    @Expose
    public EmailCheckResult result;
}
