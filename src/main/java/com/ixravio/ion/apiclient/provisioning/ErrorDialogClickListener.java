/*
 * One click listener shared by the provisioning error dialogs, which picks its handler from
 * actionType. A value of 0 treats target as an IonActivity and runs the unprocessable-entity
 * dismiss. Any other value treats target as a CernResponseListener and runs the generic error
 * dismiss.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.DialogInterface;

import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonActivity;

public final class ErrorDialogClickListener implements DialogInterface.OnClickListener {

    public final int actionType;
    public final Object target;

    /**
     * target must be of the type that actionType expects, or onClick throws ClassCastException.
     */
    public ErrorDialogClickListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(actionType) {
            case 0:
                ProvisioningApiClient.ProvisioningJsonRequest.onUnprocessableEntityDismissed((IonActivity) target, dialog, which);
                break;
            default:
                ProvisioningApiClient.onErrorDialogDismissed((CernResponseListener) target, dialog, which);
                break;
        }
    }
}
