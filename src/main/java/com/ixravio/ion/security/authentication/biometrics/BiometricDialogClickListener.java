package com.ixravio.ion.security.authentication.biometrics;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * One dialog click listener shared by several handlers. The kind picks the handler and fixes the
 * type that target must have, or the cast throws ClassCastException.
 */
public final class BiometricDialogClickListener
        implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    /**
     * Creates a thunk
     *
     * @param kind        The kind of call to perform
     * @param target      The object to call the handler on
     */
    public BiometricDialogClickListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (this.kind) {
            // Kind 0 expects a BiometricAuthenticationActivity and kind 1 a WeakReference. Any
            // other value expects a BiometricCreateWizardActivity.
            case 0:
                BiometricAuthenticationActivity.reauthenticateOnClick((BiometricAuthenticationActivity)this.target, dialog, which);
                break;
            case 1:
                BiometricCreateWizardActivity.onCleanupDialogClick((WeakReference)this.target, dialog, which);
                break;
            default:
                BiometricCreateWizardActivity.onFinishDialogClick((BiometricCreateWizardActivity)this.target, dialog, which);
                break;
        }
    }

}
