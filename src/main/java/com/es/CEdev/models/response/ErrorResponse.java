/*
 * Gson target for an error response, holding the entries of its errors key, or null when the key
 * is absent.
 */
package com.es.CEdev.models.response;

import com.es.CEdev.models.parts.PartMetaList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorResponse {

    @SerializedName("errors")
    @Expose
    public List<PartMetaList> errors = null;
}
