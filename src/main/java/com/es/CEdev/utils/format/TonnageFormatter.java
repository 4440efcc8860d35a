package com.es.CEdev.utils.format;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Whole CFM with thousands separators, as shown beside a tonnage.
 */
public class TonnageFormatter {
    public static String format(float airFlow) {
        return NumberFormat.getIntegerInstance(Locale.US).format(Math.round(airFlow));
    }
}
