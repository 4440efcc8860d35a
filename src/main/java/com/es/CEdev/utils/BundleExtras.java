/*
 * Static pass-throughs that read the sent last name and the manufacturer key from a Bundle through
 * BundleUtils.
 */
package com.es.CEdev.utils;

import android.os.Bundle;

public class BundleExtras {

    public static String getSentLastName(Bundle extras) {
        return BundleUtils.getSentLastName(extras);
    
    }
    public static String getManufacturerKey(Bundle extras) {
        return BundleUtils.getManufacturerKey(extras);
    }

}
