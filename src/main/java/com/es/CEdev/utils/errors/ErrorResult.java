package com.es.CEdev.utils.errors;

/**
 * A failed sign-in: the sign-in service's exception, with its message, and the user name that was
 * tried.
 */
public class ErrorResult extends Exception {
    public String userName;

    public ErrorResult(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
