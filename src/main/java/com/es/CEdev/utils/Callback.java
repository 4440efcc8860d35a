/*
 * Single-method listener signalling that some work has finished.
 */
package com.es.CEdev.utils;

public interface Callback {
    void onDone();
}
