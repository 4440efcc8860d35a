/*
 * Supplies the display text for each shopping-list action state; the three methods taking a PO
 * number and status build text around them.
 */
package com.es.CEdev.utils;

public interface ShoppingListActionLabels {
    String getWaitingLabel();

    String getOrderStatusLabel(String poNumber, String status);

    String getPickedReadyLabel();

    String getOrderWaitingStatusLabel(String poNumber, String status);

    String getManualPickLabel();

    String getThirdPartyStatusLabel(String poNumber, String status);

    String getCompletedPickLabel();

    String getUnknownLabel();

    String getManualPickCompletedLabel();
}
