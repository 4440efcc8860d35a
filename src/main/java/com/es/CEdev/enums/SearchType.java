/*
 * Five search types: typeahead, barcode, standard, voice and AHRI.
 */
package com.es.CEdev.enums;

public enum SearchType {
    TYPEAHEAD, BARCODE, STANDARD, VOICE, AHRI
}
