package com.es.CEdev.models.inventory;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope with a data payload.
 */
public class DataEnvelope {

    @SerializedName("data")
    public Payload payload;

    /**
     * Has no fields, so Gson ignores everything inside "data".
     */
    public class Payload {

    }

}
