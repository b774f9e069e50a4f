/*
 * Sends a dialog button click to the matching handler of a PIN response listener. The listener is
 * stored with a raw type and cast by kind when a click arrives. Success-done and error-retry go to
 * the PIN create listener; any other kind goes to the static onDoneClicked of the remove listener.
 */
package com.ixravio.ion.security.authentication.pin;

import android.content.DialogInterface;

import com.ixravio.ion.request.CernResponseListenerImpl;

/**
 * Dialog listener for response listeners. Kinds 0 and 1 need a PinEntryFragment.PinCreateListener, and any other
 * kind a PinRemoveResponseListener, or the cast throws ClassCastException.
 */
public final class PinResponseDialogListener
        implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    /**
     * Raw type; its runtime class has to agree with kind, because the cast happens only when a
     * click arrives.
     */
    public final CernResponseListenerImpl listener;


    public PinResponseDialogListener(final CernResponseListenerImpl listener, final int kind) {
        this.kind =kind;
            this.listener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                ((PinEntryFragment.PinCreateListener) this.listener).onSuccessDialogDone(dialog, which);
                break;
            case 1:
                ((PinEntryFragment.PinCreateListener) this.listener).onErrorDialogRetry(dialog, which);
                break;
            default:
                // PinRemoveResponseListener creates both its confirmation and its server error
                // listener with kind 2, so those clicks end here and close the wizard.
                PinRemoveResponseListener.onDoneClicked((PinRemoveResponseListener) this.listener, dialog, which);
                break;
        }

    }

}
