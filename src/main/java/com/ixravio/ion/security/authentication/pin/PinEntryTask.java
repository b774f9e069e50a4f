package com.ixravio.ion.security.authentication.pin;

import androidx.camera.view.CameraController;

/**
 * Runnable whose kind selects the action. Kind 0 needs a PinEntryFragment target and passes value
 * to concealDelayedPinDigit. Any other kind needs a CameraController target.
 */
public final class PinEntryTask
        implements java.lang.Runnable {

    public final int kind;
    public final Object target;
    public final int value;

    /**
     * Creates a thunk
     *
     * @param value       The first arg
     * @param kind        The kind of call to perform
     * @param target      The object to call the handler on
     */
    public PinEntryTask(final int value, final int kind, final Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                PinEntryFragment.concealDelayedPinDigit((PinEntryFragment)this.target, this.value);
                break;
            default:
                ((CameraController)this.target).b = this.value;
                break;
        }
    }

}
