/*
 * Contract for types that report a name through getName.
 */
package com.es.CEdev.utils;

public interface Named {

    String getName();
}
