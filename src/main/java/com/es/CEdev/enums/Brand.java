/*
 * Three brand codes, CE, HM and PP, with no further data.
 */
package com.es.CEdev.enums;

public enum Brand {
    CE, HM, PP
}
