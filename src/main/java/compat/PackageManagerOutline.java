package compat;

import android.content.pm.PackageManager;

/**
 * Thin wrappers over platform package manager types.
 */
public abstract class PackageManagerOutline {
    /**
     * No flags, in the flags-object form that API 33 and later take.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
