/*
 * Gson target that holds only a model number, read from the model_num key.
 */
package com.es.CEdev.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelNumber {

    @SerializedName("model_num")
    @Expose
    public String modelNum;
}
