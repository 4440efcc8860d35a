/*
 * Two scan modes: scan-and-stock and the default one.
 */
package com.es.CEdev.enums;

public enum ScanMode {
    SCAN_AND_STOCK, DEFAULT
}
