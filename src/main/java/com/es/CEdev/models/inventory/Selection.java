package com.es.CEdev.models.inventory;

import com.es.CEdev.enums.ItemType2;
import com.es.CEdev.models.inventory.stock.ListItemViewModel;

public class Selection {

    ItemType2 session;
    ListItemViewModel item;

    ProgressTracker progress;

    private String note;

    /**
     * Each constructor sets the session plus at most one of item or progress. The others stay
     * null, as does note until it is set.
     */
    public Selection(ItemType2 value) {
        this.session = value;
    }

    public Selection(ListItemViewModel item, ItemType2 session) {
        this.item = item;
        this.session = session;
    }

    public Selection(ProgressTracker progress, ItemType2 session) {
        this.progress = progress;
        this.session = session;
    }

    public ListItemViewModel getItem() {
        return item;
    }

    public ProgressTracker getProgress() {
        return progress;
    }

    public ItemType2 getSession() {
        return session;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
