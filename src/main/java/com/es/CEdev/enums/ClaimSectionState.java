/*
 * Four states of a claim section, including incomplete with errors.
 */
package com.es.CEdev.enums;

public enum ClaimSectionState {
    EMPTY, COMPLETED, INCOMPLETE, INCOMPLETE_WITH_ERRORS
}
