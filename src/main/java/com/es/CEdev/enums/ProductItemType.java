/*
 * Two product item kinds, category and result, named as in ListHost.
 */
package com.es.CEdev.enums;

public enum ProductItemType {
    CATEGORY, RESULT
}
