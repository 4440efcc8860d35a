package com.es.CEdev.utils;

import android.content.Context;
import android.view.MenuItem;

/***
 *
 * Utility class providing functionality to hide the menu item
 */

public class MenuHelper {

    /**
     * Thin forwarder; hiding also writes a log entry.
     */
    public static void hideMenuItem(Context context, MenuItem item) {
        HiddenMenuItemHelper.hideMenuItem(context, item);
    }

}
