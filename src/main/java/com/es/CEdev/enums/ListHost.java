/*
 * Two list hosts, category and result, named as in ProductItemType.
 */
package com.es.CEdev.enums;

public enum ListHost {
    CATEGORY, RESULT
}
