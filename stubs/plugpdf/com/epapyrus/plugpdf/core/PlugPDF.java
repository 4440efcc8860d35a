/*
 * Stand-in for PlugPDF's entry point (PlugPDF is a commercial PDF viewer that no registry
 * serves). init is the library's licence check. The stand-in cannot validate a key and makes
 * none, so it refuses every key, and ReaderView opens no document while the library is not
 * licensed.
 */
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {

    private static boolean licensed;

    public static void init(Context context, String licenseKey) {
        throw new IllegalStateException("PlugPDF licence key refused");
    }

    public static boolean isLicensed() {
        return licensed;
    }
}
