/*
 * Two business unit codes, CE and HM, named as in Brand.
 */
package com.es.CEdev.enums;

public enum BusinessUnit {
    CE, HM
}
