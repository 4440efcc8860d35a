/*
 * Reads the product number of a ProductItem, either to show it in a TextView or to return it.
 */
package com.es.CEdev.utils

import android.widget.TextView
import com.es.CEdev.models.product2.ProductItem

object ProductNumberUtils {
    @JvmStatic
    fun bindProductNumber(textView: TextView, productAssociated: ProductItem) {
        val productNumber = productAssociated.productNumber
        // The number is shown exactly as stored, with no formatting or fallback for a blank value.
        textView.text = productNumber
    }

    @JvmStatic
    fun getProductNumber(productAssociated: ProductItem): String {
        val productNumber = productAssociated.productNumber
        return productNumber
    }
}
