package com.ixravio.ion.util;

/**
 * Null checks for strings.
 */
public final class NullCheckUtils {

    private NullCheckUtils() {
    }

    /**
     * @return true when the value is null or has no characters
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
