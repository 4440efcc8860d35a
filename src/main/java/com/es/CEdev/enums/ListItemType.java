/*
 * Four list item kinds, each name written as one word.
 */
package com.es.CEdev.enums;

public enum ListItemType {
    ORDERITEM, FILTERITEM, SPECIALINSTRUCTIONS, RORCOMPLETEDLISTITEM
}
