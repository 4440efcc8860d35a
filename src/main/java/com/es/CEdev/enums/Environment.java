/*
 * Three environments: production, SIT and development.
 */
package com.es.CEdev.enums;

public enum Environment {
    PRODUCTION, SIT, DEVELOPMENT
}
