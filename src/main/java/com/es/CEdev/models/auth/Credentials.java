/*
 * Holds the login fields that Gson maps to and from the JSON keys username, password and
 * service_bench_id; it is also Java-Serializable.
 */
package com.es.CEdev.models.auth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Credentials implements Serializable {

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;

    @SerializedName("service_bench_id")
    public String serviceBenchId;

}
