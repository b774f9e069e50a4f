package com.ixravio.ion.security;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * Dialog click listener that dispatches on its kind to one of two static
 * handlers, passing the stored target along.
 */
public final class ForwardingClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ForwardingClickListener(int kind, Object pTarget) {
        this.kind = kind;
        this.target = pTarget;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 expects a WeakReference to TenantManagementActivity as target. Any other kind
        // expects an OnClickListener. A mismatched target throws ClassCastException on click.
        switch (kind) {
            case 0 -> TenantManagementActivity.restartActivity((WeakReference<TenantManagementActivity>) target, dialog, which);
            default -> VersionChecker.updateLaterClick((DialogInterface.OnClickListener) target, dialog, which);
        };
    }
}
