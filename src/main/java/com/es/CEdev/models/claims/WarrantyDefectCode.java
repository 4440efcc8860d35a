/*
 * Gson model for a "data" list of defect codes, each pairing an item mpn with a defect code and
 * its description; the list stays null when the key is absent.
 */
package com.es.CEdev.models.claims;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WarrantyDefectCode {
    @SerializedName("data")
    @Expose
    public List<com.es.CEdev.models.claims.WarrantyDefectCode.WarrantyDefectCodeData> data = null;

    public class WarrantyDefectCodeData {
        @SerializedName("item_mpn")
        @Expose
        public String itemMpn;
        @SerializedName("defect_code")
        @Expose
        public String defectCode;
        @SerializedName("defect_description")
        @Expose
        public String defectDescription;

    }
}
