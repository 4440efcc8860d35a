/*
 * Stand-in for the Urban Airship Base64 helper (not served by any registry); android.util.Base64
 * does the decoding.
 */
package com.urbanairship.util;

public class Base64 {

    public static byte[] decode(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}
