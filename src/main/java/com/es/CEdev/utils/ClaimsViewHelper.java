/*
 * Ends the claims tab's pending entitlement work. Both Rx subscriptions are unsubscribed and the
 * entitlement popup is told to show its current state. The claims tab variant also swaps the tab
 * indicator image for the done drawable.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.widget.ImageView;

import com.es.Baker.R;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.models.giveaway.BonusEntryResponse;

public class ClaimsViewHelper {

    public static void bindClaimsTab(Context context, ImageView scratchyHolder, rx.Subscription getEntitlementStatusSubscription, rx.Subscription preLoadSubscription, EntitlementWaitingPopup myEntitlement, BonusEntryResponse model) {
        getEntitlementStatusSubscription.unsubscribe();
        preLoadSubscription.unsubscribe();
        myEntitlement.showCurrent();
        // Only a bonus-entry status of 1 changes the indicator; any other status leaves whatever
        // image the holder already had.
        if (model.data.status == 1) {
            scratchyHolder.setImageDrawable(AppUtils.getDrawableCompat(context, R.drawable.claims_tab_indicator_done));
        }
    }

    public static void unsubscribeAll(rx.Subscription getEntitlementStatusSubscription, rx.Subscription preLoadSubscription, EntitlementWaitingPopup myEntitlement) {
        getEntitlementStatusSubscription.unsubscribe();
        preLoadSubscription.unsubscribe();
        myEntitlement.showCurrent();
    }
}
