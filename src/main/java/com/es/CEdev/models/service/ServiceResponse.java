package com.es.CEdev.models.service;

import com.es.CEdev.models.errors.ModelList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response holding a text detail, an error code and a ModelList under the meta key.
 */
public class ServiceResponse {

    @Expose
    @SerializedName("detail")
    public String detail;
    @Expose
    @SerializedName("code")
    public String code;
    @Expose
    @SerializedName("meta")
    public ModelList meta;

}
