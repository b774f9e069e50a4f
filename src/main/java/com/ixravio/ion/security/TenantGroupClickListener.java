package com.ixravio.ion.security;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Forwards clicks on an {@link android.widget.ExpandableListView} group element to
 * {@link TenantManagementActivity}.
 */
public final class TenantGroupClickListener implements ExpandableListView.OnGroupClickListener {

    @Override
    public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true marks the click as handled, which stops the list's default expand or
        // collapse.
        return TenantManagementActivity.consumeGroupClick(parent, v, groupPosition, id);
    }
}
