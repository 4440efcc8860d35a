/*
 * Gson target for a response whose "data" key holds a single Branch object.
 */
package com.es.CEdev.models.branch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BranchResponse {

    @SerializedName("data")
    @Expose
    public Branch data;

    public BranchResponse() {
    }
}
