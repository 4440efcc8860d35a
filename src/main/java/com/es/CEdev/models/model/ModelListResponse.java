/*
 * Gson target for a response whose data key holds a list of models.
 */
package com.es.CEdev.models.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModelListResponse {

    @SerializedName("data")
    @Expose
    public List<ModelInfo> models = null;
}
