/*
 * Three user types: e-commerce, guest and profile.
 */
package com.es.CEdev.enums;

public enum UserType {
    E_COMMERCE, GUEST, PROFILE
}
