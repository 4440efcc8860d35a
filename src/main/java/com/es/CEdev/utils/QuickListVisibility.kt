/*
 * Shows the quick list menu item with its drawable icon and logs a verbose line naming the build.
 */
package com.es.CEdev.utils

import android.content.Context
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.es.Baker.R
import com.es.CEdev.logging.Logger

object QuickListVisibility {
    private val tag = QuickListVisibility::class.java.simpleName

    @JvmStatic
    fun makeQuickListVisible(context: Context, quickList: MenuItem) {
        val logger = Logger(context)
        logger.log(tag, 'v', "QuickList is made visible for ${AppConfig.build}")
        // This is the same drawable that QuickListIcon.getIconResId() returns.
        quickList.setIcon(ContextCompat.getDrawable(context, R.drawable.quicklists_baker))
        quickList.setVisible(true)
    }

    /**
     * Delegates to QuickListIcon.getIconResId().
     */
    @JvmStatic
    fun getIconResId(): Int {
        return QuickListIcon.getIconResId()
    }
}
