/*
 * Three log levels in lower case, from error down to info.
 */
package com.es.CEdev.enums;

public enum LogLevel {
    error, warn, info
}
