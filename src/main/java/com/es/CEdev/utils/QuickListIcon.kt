/*
 * Returns the drawable resource used as the quick list icon.
 */
package com.es.CEdev.utils

import com.es.Baker.R

object QuickListIcon {
    private val tag = QuickListIcon::class.java.simpleName

    @JvmStatic
    fun getIconResId(): Int {
        return R.drawable.quicklists_baker
    }
}
