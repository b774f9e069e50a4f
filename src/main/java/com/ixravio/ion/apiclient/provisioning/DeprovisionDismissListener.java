/*
 * Click listener for the deprovisioning error dialog: every button click goes to
 * DeprovisioningJsonRequest, which only dismisses the dialog.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.DialogInterface;

public final class DeprovisionDismissListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ProvisioningApiClient.DeprovisioningJsonRequest.onDeprovisionErrorDismissed(dialog, which);
    }
}
