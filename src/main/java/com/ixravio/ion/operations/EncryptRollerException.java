package com.ixravio.ion.operations;

/**
 * Thrown when {@link EncryptFileRoller} fails to set up, write or close an encrypted file pair.
 */
public class EncryptRollerException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptRollerException(final String message) {
        super(message);
    }

    public EncryptRollerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
