/*
 * Gson target for a response whose "data" key holds an array of branches. getBranches returns null
 * when that key is absent.
 */
package com.es.CEdev.models.branch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BranchListResponse {

    @SerializedName("data")
    @Expose
    private List<Branch> branches = null;

    public BranchListResponse() {
    }

    public List<Branch> getBranches() {
        return branches;
    }

}
