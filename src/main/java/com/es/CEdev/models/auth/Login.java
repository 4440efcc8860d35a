/*
 * Pairs a username with a nested Credentials object, for Gson JSON mapping and Java serialization.
 */
package com.es.CEdev.models.auth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Login implements Serializable {

    @SerializedName("username")
    public String username;

    @SerializedName("credentials")
    public Credentials credentials;

}
