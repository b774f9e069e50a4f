package com.ixravio.ion.security.authentication.pin;

/**
 * Runnable that works on one fragment. Kind 0 runs enableEditingDeferred, and any other kind runs
 * onPinCreateConfirmed.
 */
public final class PinEntryFragmentRunnable
        implements java.lang.Runnable {

    public final int kind;
    public final PinEntryFragment fragment;

    /**
     * Creates a thunk
     *
     * @param fragment      The fragment to call the handler on
     * @param kind        The kind of call to perform
     */
    public PinEntryFragmentRunnable(final PinEntryFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                fragment.enableEditingDeferred();
                break;
            default:
                fragment.onPinCreateConfirmed();
                break;
        }
    }

}
