package com.es.CEdev.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The barcode metadata: the manufacturers' rules that scanned codes are tried against, those
 * matched on their full length range first, then those matched on a minimum length.
 */
public class BarcodeRules {
    @SerializedName("rules")
    @Expose
    public Rules rules = new Rules();

    public static class Rules {
        @SerializedName("full_match")
        @Expose
        public FullMatch fullMatch = new FullMatch();
        @SerializedName("min_match")
        @Expose
        public MinMatch minMatch = new MinMatch();
    }

    public static class FullMatch {
        @SerializedName("primary")
        @Expose
        public InternationalComfortProducts primary;
        @SerializedName("secondary")
        @Expose
        public RheemProducts secondary;
        @SerializedName("tertiary")
        @Expose
        public BoschProducts tertiary;
    }

    public static class MinMatch {
        @SerializedName("primary")
        @Expose
        public InternationalComfortProducts primary;
        @SerializedName("tertiary")
        @Expose
        public RheemProducts tertiary;
    }
}
