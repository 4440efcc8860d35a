/*
 * Delegates to MenuItemVisibility.makeVisible() with the same arguments.
 */
package com.es.CEdev.utils

import android.content.Context
import android.view.MenuItem

object MenuItemVisibilityFacade {
    @JvmStatic
    fun makeVisible(context: Context, item: MenuItem) {
        MenuItemVisibility.makeVisible(context, item)
    }
}
