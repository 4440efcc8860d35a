package com.es.CEdev.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The barcode metadata: the manufacturers' rules that scanned codes are tried against, those
 * matched on their full length range first, then those matched on a minimum length.
 */
public class BarcodeRules {
    @SerializedName("metadata")
    @Expose
    public Metadata metadata = new Metadata();

    /**
     * The rules and the barcode formats they apply to; either is null when the server sent none.
     */
    public static class Metadata {
        @SerializedName("rules")
        @Expose
        public Rules rules;
        @SerializedName("formats")
        @Expose
        public List<String> formats;
    }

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
