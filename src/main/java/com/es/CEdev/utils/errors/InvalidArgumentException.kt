/*
 * Signals an invalid argument, catchable as IllegalArgumentException.
 */
package com.es.CEdev.utils.errors

class InvalidArgumentException(message: String) : IllegalArgumentException(message)
