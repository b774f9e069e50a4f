package com.ixravio.ion.util;

import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * This class takes the place of the Menu class that is provided to onCreateOptionsMenu and should be considered
 * when it is necessary to extend the limits of the default Android Menu API.
 */
public class ExtendableMenu {

    /**
     * The standard android menu that will be triggered for all methods of this class.
     */
    private final Menu menu;

    /**
     * Every method forwards its arguments unchanged to this menu and returns the menu's result.
     */
    public ExtendableMenu(final Menu menu) {
        this.menu = menu;
    }

    public MenuItem add(CharSequence title) {
        return menu.add(title);
    }

    public SubMenu addSubMenu(CharSequence title) {
        return menu.addSubMenu(title);
    }

    public MenuItem add(int titleRes) {
        return menu.add(titleRes);
    }

    public SubMenu addSubMenu(int titleRes) {
        return menu.addSubMenu(titleRes);
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return menu.add(groupId, itemId, order, title);
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return menu.addSubMenu(groupId, itemId, order, title);
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return menu.add(groupId, itemId, order, titleRes);
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return menu.addSubMenu(groupId, itemId, order, titleRes);
    }

    /**
     * outSpecificItems is filled by the wrapped menu exactly as Menu.addIntentOptions would fill
     * it.
     */
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                Intent intent, int flags, MenuItem[] outSpecificItems) {
        return menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, outSpecificItems);
    }

}
