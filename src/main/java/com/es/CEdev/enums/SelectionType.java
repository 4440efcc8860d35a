/*
 * Three selection kinds; SummaryListFragment uses SCANLISTITEM and FILTERITEM.
 */
package com.es.CEdev.enums;

public enum SelectionType {
    SCANLISTITEM, SUPPLIERITEM, FILTERITEM
}
