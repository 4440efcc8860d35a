/*
 * Two alias constants, one named for a token, one for a password.
 */
package com.es.CEdev.enums;

public enum KeyAlias {
    ALIAS_SERVICE_BENCH_TOKEN, ALIAS_SERVICE_BENCH_PASSWORD
}
