/*
 * Plain mutable holder pairing an int key with a text label, plus a position index and a selected
 * flag; the constructor sets only key and label, so index starts at 0 and selected at false.
 */
package com.es.CEdev.models.selection;

public class IdLabel {
    public int key;

    public String label;

    public int index;

    public boolean selected;

    public IdLabel(int key, String label) {
        this.key = key;
        this.label = label;
    }
}
