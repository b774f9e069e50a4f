package com.ixravio.ion.util;

/**
 * Thrown when encrypting or decrypting fails.
 */
public class EncryptionException extends Exception {

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
