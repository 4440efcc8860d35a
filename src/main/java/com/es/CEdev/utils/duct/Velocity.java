/*
 * Converts a velocity in fpm to a step code from 0 to 340 and back; an instance holds either the
 * code or the fpm parsed from text.
 */
package com.es.CEdev.utils.duct;

public class Velocity {
    private int code;
    int fpm;

    public Velocity(int valueCode) { this.code = valueCode;}

    public Velocity(String value) {
        setFpm(value);
    }
    private void setFpm(String value) {
        if (value==null||value.isEmpty()) value = "300";
        // Text that is not a whole number makes Integer.valueOf throw NumberFormatException.
        fpm = Integer.valueOf(value).intValue();
    }

    // 300-1000 fpm in steps of 5, 1010-3000 fpm in steps of 10
    public int toCode() {
        // Above 3000 gives 340 and below 300 gives 0; 3000 itself gives 199+141 = 340.
        if (fpm > 3000) return 340;
        if (fpm >= 300 && fpm <= 1000) return (fpm - 300) / 5;
        if (fpm > 1000 && fpm <= 3000) return (fpm - 1010) / 10 + 141;
        return 0;
    }

    public String toFpm() {
        if (code < 0) return "300";
        if (code > 340) return "3000";
        int fpm=0;
        // Code 150 gives 9*10+1010 = 1100.
        if (code >= 0 && code <= 140) fpm =  code * 5 + 300;
        if (code >= 141 && code <= 340) fpm = (code - 141) * 10 + 1010;
        return  String.valueOf(fpm);
    }
}
