package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A past winner; Serializable so GameData can carry the list through a parcel.
 */
public class Winner implements Serializable {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("image_url")
    @Expose
    public String imageUrl;
}
