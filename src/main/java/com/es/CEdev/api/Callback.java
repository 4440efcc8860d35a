/*
 * Single-method callback that hands a string result back to its caller.
 */
package com.es.CEdev.api;

public interface Callback {
    void onResult(String result);
}
