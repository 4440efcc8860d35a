package com.es.CEdev.models.email;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks the e-mail validation service to check an address; mode is how thorough ("full").
 */
public class EmailRequest {
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("mode")
    @Expose
    public String mode;

    public EmailRequest(String email, String mode) {
        this.email = email;
        this.mode = mode;
    }
}
