/*
 * Routes a dialog click on the tenant management screen: action 0 retries the login, and any other
 * code logs out after the login error.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * These reference specific methods to handle certain types of dialog buttons clicks.
 */
public final class TenantDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final TenantManagementActivity activity;

    /**
     * The arguments come in the order activity then action, the reverse of DialogActionListener.
     */
    public TenantDialogListener(TenantManagementActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                TenantManagementActivity.retryLoginAfterError(activity, dialog, which);
                break;
            default:
                TenantManagementActivity.handleLoginErrorLogout(activity, dialog, which);
        }
    }
}
