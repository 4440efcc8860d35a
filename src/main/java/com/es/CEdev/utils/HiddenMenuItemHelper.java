/*
 * Hides a menu item and logs a verbose message naming the configured business unit.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.view.MenuItem;

import com.es.CEdev.logging.Logger;

public class HiddenMenuItemHelper {
    private static final String TAG = "az";

    public static void hideMenuItem(Context context, MenuItem item) {
        item.setVisible(false);
        // Log
        Logger logger = new Logger(context);
        // A new Logger is created from the given context on every call.
        logger.log(TAG, 'v', "Order Template is not needed for "+ AppConfig.businessUnit);

    }
}
