package com.es.CEdev.utils.duct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats one numeric input field. normalize gives the plain editable number, kept within
 * minValue and maxValue when limited; display gives the number as shown, with thousands
 * separators when grouped, minDecimals to maxDecimals fraction digits when decimals are allowed
 * and none otherwise. Text that is no number counts as minValue.
 */
public class ValueFormatter {
    private boolean grouped;
    private boolean limited;
    public boolean decimalAllowed;
    public float maxValue;
    public float minValue;
    public int maxDecimals = 2;
    public int minDecimals = 0;

    public ValueFormatter(boolean grouped, boolean limited, boolean decimalAllowed, float maxValue, float minValue) {
        this.grouped = grouped;
        this.limited = limited;
        this.decimalAllowed = decimalAllowed;
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    public String normalize(String text) {
        float value = parse(text);
        if (limited) {
            value = Math.max(minValue, Math.min(value, maxValue));
        }
        return format(value, false);
    }

    public String display(String text) {
        return format(parse(text), grouped);
    }

    public String formatDisplay(String text) {
        return display(normalize(text));
    }

    private float parse(String text) {
        try {
            return Float.parseFloat(text.replace(",", "").trim());
        } catch (NumberFormatException | NullPointerException e) {
            return minValue;
        }
    }

    private String format(float value, boolean grouping) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setGroupingUsed(grouping);
        format.setGroupingSize(3);
        format.setMinimumFractionDigits(decimalAllowed ? minDecimals : 0);
        format.setMaximumFractionDigits(decimalAllowed ? maxDecimals : 0);
        return format.format(value);
    }
}
