package com.ixravio.ion.security.authentication.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;

/**
 * Logout dialog listener that holds only the activity. Kind 0 logs out from a PIN change, and any
 * other kind logs out from PIN unlock.
 */
public final class PinActivityDialogListener
        implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final IonActivity activity;

    /**
     * Creates a thunk
     *
     * @param kind        The kind of call to perform
     * @param activity      The activity to call the handler on
     */
    public PinActivityDialogListener(final int kind, final IonActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (this.kind == 0) {
            PinEntryFragment.logoutFromPinChange(this.activity, dialog, which);
        } else {
            PinEntryFragment.logoutFromPinUnlock(this.activity, dialog, which);
        }
    }

}
