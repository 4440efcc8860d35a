/*
 * Gson target for a JSON object whose models key holds a list of strings.
 */
package com.es.CEdev.models.errors;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModelList {

    @Expose
    @SerializedName("models")
    public List<String> models;

}
