/*
 * Gson holder for the "meta" array of ModelNumber entries; the list is null until parsed.
 */
package com.es.CEdev.models.parts;

import com.es.CEdev.models.response.ModelNumber;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartMetaList {

    @Expose
    @SerializedName("meta")
    public List<ModelNumber> meta;
}
