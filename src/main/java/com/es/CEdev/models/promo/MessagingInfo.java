/*
 * Serializable Gson model of a message, a page string and a list of branch ids read from the
 * branchids key.
 */
package com.es.CEdev.models.promo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MessagingInfo implements Serializable {

    @SerializedName("message")
    public String message;

    @SerializedName("page")
    public String page;

    @SerializedName("branchids")
    public List<String> branchIds;
}
