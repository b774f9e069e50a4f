/*
 * Routes a dialog button click to one of four static handlers, chosen by the integer kind fixed at
 * construction, and passes along the stored target and extra plus the dialog and the button index.
 * Target and extra are cast only when the click happens, so a kind paired with the wrong object
 * types fails with a ClassCastException at that moment.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.provisioning.ProvisionedTenant;

import java.lang.ref.WeakReference;

/**
 * Dialog click listener that dispatches on its kind to one of four static
 * handlers, passing the stored target and extra along.
 */
public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public DialogButtonClickListener(Object pTarget, int kind, Object pExtra) {
        this.kind = kind;
        this.target = pTarget;
        this.extra = pExtra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0, 1 and 2 select fixed handlers, and every other value, negatives included, falls
        // through to the version retry handler.
        switch (kind) {
            case 0 -> TenantManagementActivity.TenantListAdapter.confirmDeprovision((TenantManagementActivity.TenantListAdapter) target, (ProvisionedTenant) extra, dialog,
                    which);
            case 1 -> AccessCodeActivity.submitFromActivityResult((AccessCodeActivity) target, (WeakReference<AccessCodeActivity>) extra, dialog, which);
            case 2 -> SSOLoginManager.startLoginConfirmed((IonActivity) target, (String) extra, dialog, which);
            default -> VersionChecker.retryClick((IonActivity) target, (DialogInterface.OnClickListener) extra, dialog, which);
        };
    }
}
