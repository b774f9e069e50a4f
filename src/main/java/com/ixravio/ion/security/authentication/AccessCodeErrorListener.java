/*
 * Routes a dialog button click to one of two request handlers, chosen by the action code fixed at
 * construction. Action 0 calls the logout-click handler of an SSOIonJsonRequest; any other value
 * calls the unlock-after-error handler of an UnlockSessionJsonRequest.
 */
package com.ixravio.ion.security.authentication;

import android.content.DialogInterface;

import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.security.IonActivity;

/**
 * Dispatches dialog button clicks to the request that showed the dialog.
 */
public final class AccessCodeErrorListener implements DialogInterface.OnClickListener{

    public final IonJsonRequest request;

    public final IonActivity activity;

    public final int action;

    public AccessCodeErrorListener(IonJsonRequest request, IonActivity activity, int action) {
        this.action = action;
        this.request = request;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each cast requires the request's runtime type to match the action, otherwise the click
        // throws ClassCastException.
        switch(action){
            case 0:
                ((SSOAuthenticationManager.SSOIonJsonRequest) this.request).onLogoutClick(activity, dialog, which);
                break;
            default:
                ((SSOAuthenticationManager.UnlockSessionJsonRequest) this.request).unlockAfterError(activity, dialog, which);
                break;
        }
    }
}
