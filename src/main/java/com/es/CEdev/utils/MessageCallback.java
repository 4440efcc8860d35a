/*
 * Listener that receives a single message string.
 */
package com.es.CEdev.utils;

public interface MessageCallback {
    void onMessage(String message);
}
