/*
 * Gson holder that maps a JSON object's "data" field onto a single Order.
 */
package com.es.CEdev.controller;

import com.es.CEdev.models.list.Order;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataWrapper {
    @SerializedName("data")
    @Expose
    public Order data;
}
