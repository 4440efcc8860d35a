/*
 * Makes a menu item visible and logs a verbose line naming the item title and the current build.
 */
package com.es.CEdev.utils

import android.content.Context
import android.view.MenuItem
import com.es.CEdev.logging.Logger

object MenuItemVisibility {
    private val tag = MenuItemVisibility::class.java.simpleName

    @JvmStatic
    fun makeVisible(context: Context, item: MenuItem) {
        // A new Logger is built on each call, so no logger state is kept between calls.
        val logger = Logger(context)
        logger.log(tag,'v', "${item.title} is made visible for ${AppConfig.build}")
        item.setVisible(true)
    }
}
