package com.es.CEdev.models.modelnumber;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A prefix that a model number or barcode may start with, as in the barcode rules.
 */
public class PrefixRule implements Serializable {
    @SerializedName("prefix")
    @Expose
    public String prefix;
}
