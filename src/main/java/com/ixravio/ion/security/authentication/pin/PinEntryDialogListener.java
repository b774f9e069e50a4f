/*
 * Turns a dialog button click into a call to one of six PinEntryFragment handlers. The kind, fixed
 * at construction, picks the handler, and the dialog and button index are passed on unchanged.
 */
package com.ixravio.ion.security.authentication.pin;

import android.content.DialogInterface;

public final class PinEntryDialogListener
        implements android.content.DialogInterface.OnClickListener {

    /**
     * Values 0 to 4 select a specific handler; any other value, negative ones included, goes to
     * onPinUnlockRetry.
     */
    public final int kind;
    public final PinEntryFragment fragment;

    /**
     * Creates a thunk
     *
     * @param fragment      The fragment to call the handler on
     * @param kind        The kind of call to perform
     */
    public PinEntryDialogListener(final PinEntryFragment fragment, final int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Kind picks the handler: 0 too many attempts, 1 expired duration, 2 PIN change retry, 3
        // logout confirmed, 4 communication error cancelled, default unlock retry.
        switch(this.kind) {
            case 0:
                fragment.onTooManyAttemptsReauthenticate(dialog, which);
                break;
            case 1:
                fragment.onDurationExpiredReauthenticate(dialog, which);
                break;
            case 2:
                fragment.onPinChangeRetry(dialog, which);
                break;
            case 3:
                fragment.onLogoutDialogConfirmed(dialog, which);
                break;
            case 4:
                fragment.onCommunicationErrorCancelled(dialog, which);
                break;
            default:
                fragment.onPinUnlockRetry(dialog, which);
                break;
        }
    }

}
