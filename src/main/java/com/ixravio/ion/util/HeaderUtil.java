package com.ixravio.ion.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A utility class for helping manipulate headers.
 *
 */
public final class HeaderUtil {

    private HeaderUtil() {
        // non-instantiatable
    }

    public static void putLowerCaseEntry(HashMap<String, String> map, String key, String value) {
        // Locale.US keeps the result independent of the device locale.
        String lowerCaseKey = key.toLowerCase(Locale.US);
        map.put(lowerCaseKey, value);
    }

    /**
     * Converts the keys of a Map<String, String> to lower case.
     *
     * @param headers to convert the keys to all lower case
     *
     * @return converted headers
     */
    public static Map<String, String> lowerCaseHeaders(Map<String, String> headers) {

        HashMap<String, String> result = new HashMap<>();
        // The input map is left unchanged. Keys that differ only in case collapse into one entry,
        // and the last one visited keeps its value.
        headers.forEach((key, value) -> putLowerCaseEntry(result, key, value));

        return result;
    }

}
