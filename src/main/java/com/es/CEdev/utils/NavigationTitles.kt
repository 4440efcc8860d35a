/*
 * Builds the list of navigation titles from string resources.
 */
package com.es.CEdev.utils

import android.content.Context
import com.es.Baker.R

object NavigationTitles {

    /**
     * Each call resolves the strings from the given context's resources, so the titles follow that
     * context's locale and configuration.
     */
    @JvmStatic
    fun getTitles(context: Context): ArrayList<String> {
        // The list always holds these 13 titles in this exact order, so callers that index into it
        // depend on the order of the add() calls.
        val titles = ArrayList<String>()
        titles.add(context.resources.getString(R.string.warranty))
        titles.add(context.resources.getString(R.string.products))
        titles.add(context.resources.getString(R.string.parts_list))
        titles.add(context.resources.getString(R.string.documents_title))
        titles.add(context.resources.getString(R.string.ahri))
        titles.add(context.resources.getString(R.string.shop))
        titles.add(context.resources.getString(R.string.bu_store_branch_flavor_plural_uppercase))
        titles.add(context.resources.getString(R.string.tools_card_item_calc))
        titles.add(context.resources.getString(R.string.express_orders_card_header_title))
        titles.add(context.resources.getString(R.string.scandAndStock))
        titles.add(context.resources.getString(R.string.navigation_notifications))
        titles.add(context.resources.getString(R.string.flashlight))
        titles.add(context.resources.getString(R.string.tools_card_item_feedback))
        // Returns a new ArrayList copied from titles, which holds the same 13 entries.
        return ArrayList(titles)
    }
}
