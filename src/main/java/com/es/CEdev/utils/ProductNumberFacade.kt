/*
 * Exposes ProductNumberUtils as static methods for Java callers, passing every argument through
 * unchanged.
 */
package com.es.CEdev.utils

import android.widget.TextView
import com.es.CEdev.models.product2.ProductItem

object ProductNumberFacade {
    @JvmStatic
    fun bindProductNumber(textView: TextView, productAssociated: ProductItem) {
        ProductNumberUtils.bindProductNumber(textView, productAssociated)
    }

    @JvmStatic
    fun getProductNumber(productAssociated: ProductItem): String {
        return ProductNumberUtils.getProductNumber(productAssociated)
    }
}
