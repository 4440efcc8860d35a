package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One choice of a profile drop-down. key names the drop-down, value is what is saved and label is
 * what the spinner shows.
 */
public class SpinnerOption {
    @SerializedName("key")
    @Expose
    public String key;
    @SerializedName("value")
    @Expose
    public String value;
    @SerializedName("label")
    @Expose
    public String label;

    public SpinnerOption() {
    }

    /**
     * A placeholder row that shows only a label.
     */
    public SpinnerOption(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
