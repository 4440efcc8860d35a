/*
 * Five search options, from supersedes through to alternatives.
 */
package com.es.CEdev.enums;

public enum SearchOption {
    SUPERSEDES, PARTSLIST, DOCUMENTS, SERIALNUMBER, ALTERNATIVES
}
