package com.ixravio.ion.util;

/**
 * A custom menu item provider, registered with {@link MenuExtensionManager}.
 */
public interface MenuExtensionHandler {
}
