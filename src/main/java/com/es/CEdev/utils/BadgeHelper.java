/*
 * Fills a count badge for a replenishment list and tests whether a stock item matches a search
 * query. bindBadge shows the warehouse request count on a dark red tint when it is positive, and
 * otherwise the picked count on green. matchesQuery does a case-insensitive substring test over
 * four item fields.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.stock.ListItem;

public class BadgeHelper {

    public static void bindBadge(Context context, TextView badge, ReplenishmentList list) {
        // mode stays -1 when neither count is positive, so the switch does nothing and the badge
        // keeps its current text, tint and visibility.
        int mode = -1;
        String text = "";
        int color = 0;
        if (list.warehouseRequests != null && list.warehouseRequests > 0) {
            mode = 0;
            text = list.warehouseRequests.toString();
            color = R.color.dark_red_bubble;
        } else if (list.warehousePicked != null && list.warehousePicked > 0) {
            mode = 0;
            text = list.warehousePicked.toString();
            color = R.color.green;
        }
        switch (mode) {
            case 0:
                badge.setText(text);
                AppUtils.tintDrawable(context, badge.getBackground(), color);
                badge.setVisibility(View.VISIBLE);
                break;
            default: // do nothing
        }
    }

    /**
     * Null fields are skipped, and any one field containing the query is enough; e.g. query "ab"
     * matches productName "Tab Lock" because both are lowercased first.
     */
    public static boolean matchesQuery(ListItem item, String query) {
        boolean matches = false;
        if (item.productNum != null) {
            matches = item.productNum.toLowerCase().contains(query.toLowerCase());
        }
        if (item.productName != null) {
            matches = matches || item.productName.toLowerCase().contains(query.toLowerCase());
        }
        if (item.customerProductNum != null) {
            matches = matches || item.customerProductNum.toLowerCase().contains(query.toLowerCase());
        }
        if (item.customerProductName != null) {
            matches = matches || item.customerProductName.toLowerCase().contains(query.toLowerCase());
        }
        return matches;
    }

}
