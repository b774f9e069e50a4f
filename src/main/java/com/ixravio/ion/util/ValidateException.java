package com.ixravio.ion.util;

/**
 * Thrown by {@link Validate} when a check fails.
 */
public class ValidateException extends RuntimeException {

    public ValidateException(String message) {
        super(message);
    }
}
