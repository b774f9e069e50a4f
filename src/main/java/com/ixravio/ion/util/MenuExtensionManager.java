package com.ixravio.ion.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class allows users to create custom items in the menu for the application. It is done using the
 * {@link MenuExtensionHandler} interface which is implemented by the user.
 * <p>
 * After implementing the {@link MenuExtensionHandler} interface pass the new item to
 * {@link #addMenuExtensionHandler(MenuExtensionHandler)}. If the handler is supposed to be removed after a certain
 * amount of time call {@link #removeMenuExtensionHandler(MenuExtensionHandler)} before this happens.
 * </p>
 */
public class MenuExtensionManager {

    /** the single instance that contains the handlers **/
    private static MenuExtensionManager instance = null;

    /** The {@link List} of handlers registered on this device **/
    private final List<MenuExtensionHandler> handlers;

    private MenuExtensionManager() {
        handlers = new ArrayList<>();
    }

    /**
     * Gets the instance of the {@link MenuExtensionManager}
     *
     * @return the menu extension manager that contains the handler details
     */
    public static synchronized MenuExtensionManager getInstance() {
        // Lazily created on first use. The synchronized method makes every caller receive the same
        // instance.
        if (instance == null) {
            instance = new MenuExtensionManager();
        }

        return instance;
    }

    /**
     * Adds new handler to the list of all handlers
     *
     * @param handler
     *        The handler that will be added
     * @return If the handler was successfully added or not
     */
    public boolean addMenuExtensionHandler(final MenuExtensionHandler handler) {
        if (handler == null) {
            throw new NullPointerException("Handler cannot be null.");
        } else {
            // Duplicates are not rejected. Adding the same handler twice registers it twice.
            return handlers.add(handler);
        }
    }

    /**
     * Returns all handlers that are registered in this application.
     *
     * @return the {@link List} of handlers
     */
    @NonNull
    public List<MenuExtensionHandler> getMenuExtensionHandlers() {
        // This is a read-only view, not a copy, so later additions and removals show through it.
        return Collections.unmodifiableList(handlers);
    }

    /**
     * Removes a handler from this application.
     *
     * @param menuExtensionHandler -
     *        the {@link MenuExtensionHandler} to be removed
     * @return If the handler was removed successfully or not
     */
    public boolean removeMenuExtensionHandler(final MenuExtensionHandler menuExtensionHandler) {
        if (menuExtensionHandler == null) {
            throw new NullPointerException("Handler cannot be null.");
        } else {
            // Only the first matching occurrence is removed, so a handler added twice needs two
            // removals.
            return handlers.remove(menuExtensionHandler);
        }
    }
}
