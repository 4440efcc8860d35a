package com.es.CEdev.models.product;

import com.es.CEdev.models.modelnumber.PrefixRule;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A manufacturer's barcode rule: a barcode of a length within lengthRange that starts with one of
 * the prefixes or ends with one of the suffixes is theirs; the prefix, the suffix and each
 * affixOption string are then cut from it. The other manufacturers' rules have the same shape.
 */
public class InternationalComfortProducts implements Serializable {
    @SerializedName("length_range")
    @Expose
    public LengthRange lengthRange = new LengthRange();
    @SerializedName("prefixes")
    @Expose
    public List<PrefixRule> prefixes = new ArrayList<>();
    @SerializedName("suffixes")
    @Expose
    public List<ModelSuffix> suffixes = new ArrayList<>();
    @SerializedName("affix_option")
    @Expose
    public List<String> affixOption = new ArrayList<>();

    public static class LengthRange implements Serializable {
        @SerializedName("min")
        @Expose
        public int min;
        @SerializedName("max")
        @Expose
        public int max;
    }
}
