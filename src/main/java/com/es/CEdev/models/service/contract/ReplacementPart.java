/*
 * Holds one part listed on a service claim, as its replacement_item_mpn and name strings from
 * JSON.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReplacementPart {

    @Expose
    @SerializedName("replacement_item_mpn")
    public String replacementItemMpn;
    @Expose
    @SerializedName("replacement_part_name")
    public String replacementPartName;

}
