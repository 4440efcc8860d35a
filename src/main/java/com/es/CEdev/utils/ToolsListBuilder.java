/*
 * Returns the navigation titles with the quick list title inserted at index 6.
 */
package com.es.CEdev.utils;

import android.content.Context;

import com.es.Baker.R;

import java.util.ArrayList;

public class ToolsListBuilder {

    public static ArrayList<String> getToolsCardList(Context context) {
        ArrayList<String> mToolsCardList = NavigationTitles.getTitles(context);
        // Needs at least six titles, or add throws IndexOutOfBoundsException.
        mToolsCardList.add(6, context.getResources().getString(R.string.tools_card_quick_list));

        return mToolsCardList;
    }

}
