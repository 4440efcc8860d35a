/*
 * Stock statuses, where AVAILABLE is the only one declared.
 */
package com.es.CEdev.enums;

public enum StockStatus {
    AVAILABLE
}
