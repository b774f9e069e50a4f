package com.ixravio.ion.security.authentication.pin;

import android.view.View;

/**
 * Click listener on the PIN screen. Kind 0 handles a PIN entry click, and every other kind is
 * treated as the emergency bypass.
 */
public final class PinEntryClickListener
        implements android.view.View.OnClickListener {

    public final int kind;
    public final PinEntryFragment fragment;

    /**
     * Creates a thunk
     *
     * @param fragment      The fragment to call the handler on
     * @param kind        The kind of call to perform
     */
    public PinEntryClickListener(final PinEntryFragment fragment, final int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void onClick(final View view) {
        if (this.kind==0) {
            fragment.onPinEntryClicked(view);
        }
        else {
            fragment.onEmergencyBypassClicked(view);
        }
    }

}
