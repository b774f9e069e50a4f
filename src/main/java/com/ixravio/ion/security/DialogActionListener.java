/*
 * Routes a dialog button click to one of six static handlers, chosen by the action code given at
 * construction. Each handler receives the owning activity along with the dialog and the clicked
 * button.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dispatches dialog button clicks to the handler selected by the action code.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final IonActivity activity;

    public DialogActionListener(int action, IonActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                SystemMessage.onDismissClick(activity, dialog, which);
                return;
            case 1:
                AccessCodeActivity.logoutOnProvisioningError(activity, dialog, which);
                return;
            case 2:
                IonCommonResponseHandler.onAppNotAuthorizedSignIn(activity, dialog, which);
                return;
            case 3:
                IonCommonResponseHandler.logoutOnClick(activity, dialog, which);
                return;
            case 4:
                IonCommonResponseHandler.logoutAndExitOnClick(activity, dialog, which);
                return;
            // Codes 0 to 4 each select a specific handler; any other value, including a negative
            // one, falls through to the version checker's logout.
            default:
                VersionChecker.logoutClick(activity, dialog, which);
                return;
        }
    }
}
