/*
 * Receives the list items and the view to submit when SummaryListHelper's auto-approval dialog is
 * confirmed.
 */
package com.es.CEdev.utils;

import android.view.View;

import com.es.CEdev.models.inventory.stock.ListItem;

import java.util.List;

public interface SubmitCallback {
    void onSubmit(List<ListItem> items, View view);
}
