/*
 * format writes width and height with two apostrophes as inch marks; parse strips apostrophes from
 * one number, so 12'' gives 12.
 */
package com.es.CEdev.utils.duct;

public class DuctSizeFormat {
    public static String format(int width, int height) {
        return String.valueOf(width) + "''x" + String.valueOf(height) + "''";
    }

    public static int parse(String ductSizeFormatted) {
        return Integer.valueOf(ductSizeFormatted.replaceAll("'", ""));
    }
}
