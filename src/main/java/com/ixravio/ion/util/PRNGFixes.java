package com.ixravio.ion.util;

/**
 * Fixes for the SecureRandom faults of Android 4.1 to 4.3 (API 16 to 18), whose default PRNG
 * could be seeded badly.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * Applies the fixes where the platform needs them. This app runs on API 23 and up, whose
     * SecureRandom is sound, so there is nothing to install.
     */
    public static void apply() {
    }
}
