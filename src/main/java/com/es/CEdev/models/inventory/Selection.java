/*
 * Pairs a SelectionType with a ListItemViewModel, a ProgressTracker or neither, plus an optional
 * note. Each constructor sets only its own payload, so the other payload getter returns null.
 */
package com.es.CEdev.models.inventory;

import com.es.CEdev.enums.SelectionType;
import com.es.CEdev.models.inventory.stock.ListItemViewModel;

public class Selection {

    SelectionType session;
    ListItemViewModel item;

    ProgressTracker progress;

    /**
     * No constructor sets this field, so it stays null until setNote is called.
     */
    private String note;

    public Selection(SelectionType value) {
        this.session = value;
    }

    public Selection(ListItemViewModel item, SelectionType session) {
        this.item = item;
        this.session = session;
    }

    public Selection(ProgressTracker progress, SelectionType session) {
        this.progress = progress;
        this.session = session;
    }

    public ListItemViewModel getItem() {
        return item;
    }

    public ProgressTracker getProgress() {
        return progress;
    }

    public SelectionType getSession() {
        return session;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
