/*
 * Signals a blank argument and is still catchable as IllegalArgumentException.
 */
package com.es.CEdev.utils.errors

class BlankArgumentException(message: String) : IllegalArgumentException(message)
