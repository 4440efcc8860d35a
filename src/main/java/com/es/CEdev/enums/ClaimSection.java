/*
 * The four sections of a claim, from customer to repair.
 */
package com.es.CEdev.enums;

public enum ClaimSection {
    CUSTOMER, GENERAL, PARTS, REPAIR
}
