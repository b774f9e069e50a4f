package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.view.View;

/**
 * Dialog dismiss listener that dispatches on its kind to one of two static
 * handlers, passing the stored target along.
 */
public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissDispatcher(int kind, Object pTarget) {
        this.kind = kind;
        this.target = pTarget;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Kind 0 expects a View target. Any other kind expects an OnDismissListener. A wrong
        // target type throws ClassCastException when the dialog is dismissed.
        switch (kind) {
            case 0 -> TenantManagementActivity.TenantListAdapter.deselectOnDismiss((View) target, dialog);
            default -> DialogController.confirmationDismissed((DialogInterface.OnDismissListener) target, dialog);
        };
    }
}
