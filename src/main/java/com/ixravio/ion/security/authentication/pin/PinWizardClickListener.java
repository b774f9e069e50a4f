package com.ixravio.ion.security.authentication.pin;

import android.view.View;

import com.ixravio.ion.security.IonAuthnActivity;

/**
 * Click listener shared by the PIN create and remove wizards. The kind selects both the handler
 * and the activity type it is cast to.
 */
public final class PinWizardClickListener
        implements android.view.View.OnClickListener {

    public final int kind;
    public final IonAuthnActivity activity;

    /**
     * Creates a thunk
     *
     * @param activity      The activity to call the handler on
     * @param kind        The kind of call to perform
     */
    public PinWizardClickListener(final IonAuthnActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Calls the corresponding thunk.
     */
    @Override
    public void onClick(final View view) {
        switch (this.kind) {
            // Kinds 0 and 1 (Cancel and Continue) need a PinCreateWizardActivity. Any other value
            // needs a PinRemoveWizardActivity, or the cast throws ClassCastException.
            case 0:
                PinCreateWizardActivity.onCancelClicked((PinCreateWizardActivity) this.activity, view);
                break;
            case 1:
                PinCreateWizardActivity.onContinueClicked((PinCreateWizardActivity) this.activity, view);
                break;
            default:
                PinRemoveWizardActivity.onRemoveClicked((PinRemoveWizardActivity) this.activity, view);
                break;
        }
    }

}
