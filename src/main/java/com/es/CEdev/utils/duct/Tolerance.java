/*
 * Converts between a whole-number step and a decimal setting equal to 0.01 plus the step in
 * hundredths, shown with four fraction digits in the default locale. format uses the step given to
 * the constructor. parse reads text that defaults to 0.01, accepts the locale's decimal separator,
 * and stores and returns the step.
 */
package com.es.CEdev.utils.duct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Tolerance {
    private int value=0;
    private float offset=0.01f;
    String text;

    public Tolerance(int tolerance) {
        this.value=tolerance;
    }
    public Tolerance(String aText) {
        if (aText ==null||aText.isEmpty()) aText = String.valueOf(offset);
        text = aText;
    }

    public String format() {
        // Step 5 gives 0.01 + 0.05, shown as 0.0600.
        float value2f = (float) value / 100;
        float currSetting = offset + value2f;
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        return df.format(currSetting);
    }

    public int parse() {
        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        value=(int)((Float.parseFloat(text.replace(sep, '.'))-offset)*100);
        return value;
    }
}
