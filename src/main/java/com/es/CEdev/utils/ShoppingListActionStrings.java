/*
 * Implements the label interface by reading each text from string resources through the Context
 * given at construction. The three status methods pick between two format strings: when the PO
 * number is blank after trimming, only the status is formatted in; otherwise the untrimmed PO
 * number and the status are. Example: " " with "Shipped" uses the no-PO format with "Shipped".
 */
package com.es.CEdev.utils;

import android.content.Context;

import com.es.Baker.R;

public class ShoppingListActionStrings implements ShoppingListActionLabels {
    /**
     * Held for the object's lifetime and used for every lookup, so labels follow that Context's
     * resources and locale.
     */
    private Context context;

    public ShoppingListActionStrings(Context context){
        this.context = context;
    }

    @Override
    public String getWaitingLabel() {
        return context.getString(R.string.truck_shopping_list_action_waiting);
    }

    @Override
    public String getPickedReadyLabel() {
        return context.getString(R.string.truck_shopping_list_action_picked_ready_to_pick_up);
    }

    @Override
    public String getManualPickLabel() {
        return context.getString(R.string.truck_shopping_list_action_manual_pick);
    }

    @Override
    public String getCompletedPickLabel() {
        return context.getString(R.string.truck_shopping_list_action_completed_pick_from_warehouse);
    }

    @Override
    public String getUnknownLabel() {
        return context.getString(R.string.truck_shopping_list_action_unknown);
    }

    @Override
    public String getOrderStatusLabel(String orderId, String orderStatus) {
        // orderId must be non-null, since trim is called on it before the format is chosen.
        return orderId.trim().isEmpty() ?
                context.getString(R.string.truck_shopping_list_action_order_status_with_no_po_number, orderStatus) :
                context.getString(R.string.truck_shopping_list_action_order_status_with_po_number, orderId, orderStatus);
    }

    @Override
    public String getOrderWaitingStatusLabel(String orderId, String orderStatus) {
        return orderId.trim().isEmpty() ?
                context.getString(R.string.truck_shopping_list_action_order_waiting_status_with_no_po_number, orderStatus) :
                context.getString(R.string.truck_shopping_list_action_order_waiting_status_with_po_number, orderId, orderStatus);
    }

    @Override
    public String getManualPickCompletedLabel() {
        return context.getString(R.string.truck_shopping_list_action_manual_pick_completed);
    }

    @Override
    public String getThirdPartyStatusLabel(String orderId, String orderStatus) {
        // Same blank-id rule as getOrderStatusLabel, with the third-party format pair.
        return orderId.trim().isEmpty() ?
                context.getString(R.string.truck_shopping_list_action_third_party_with_no_po_number, orderStatus) :
                context.getString(R.string.truck_shopping_list_action_third_party_with_po_number, orderId, orderStatus);
    }
}
