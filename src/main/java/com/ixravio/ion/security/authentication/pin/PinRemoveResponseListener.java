/*
 * Handles the server's reply to the PIN delete started by PinRemoveWizardActivity.
 * onRequestFinished hides the progress dialog. A reply with no content counts as success: the
 * local PIN flag and the biometric preference are cleared, then a confirmation is shown. Both the
 * confirmation and the server error dialog use PinResponseDialogListener kind 2, which calls
 * onDoneClicked to close the wizard.
 */
package com.ixravio.ion.security.authentication.pin;

import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;

class PinRemoveResponseListener extends CernResponseListenerImpl<CernResponse<String>> {

    /**
     * The wizard is held for the life of the request and is used for dialogs, strings and
     * finishing.
     */
    final PinRemoveWizardActivity activity;

    public PinRemoveResponseListener(PinRemoveWizardActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Reached from PinResponseDialogListener's default kind; the dialog and button index are
     * ignored and the wizard simply closes.
     */
    public static void onDoneClicked(PinRemoveResponseListener listener, DialogInterface dialog, int which) {
        listener.activity.finish();
    }

    @Override
    public void onRequestFinished() {
        // getDialogs() may return null, so the hide runs only when dialogs exist.
        if (activity.getDialogs() != null) {
            activity.getDialogs().hideProgressDialog();
        }
    }

    /**
     * The delete's success path; a no-content reply means the server removed the PIN, so local
     * state is brought in line with it.
     */
    @Override
    public void onNoContent(CernResponse<String> stringCernResponse) {
        //Clear flag indicating this user has a PIN created
        IonAuthnSessionUtils.persistHasPin(activity, false);

        //Also disable biometrics
        BiometricUtils.setUserBiometricPreference(false);

        // The Done button uses kind 2, so pressing it finishes the wizard.
        activity.getDialogs()
                .showError(activity.getString(R.string.pin_remove_title), activity.getString(R.string.pin_remove_message), activity.getString(R.string.pin_done_button), new PinResponseDialogListener(this, 2), null, null, null, null);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Logger.d(PinRemoveWizardActivity.getLogTag(), "remove pin onErrorResponse");
        // The PIN is kept, here and on the server. Cancel closes the activity through
        // PinResponseDialogListener kind 2; Retry leaves it open to remove the PIN again.
        if (activity.getDialogs() != null) {
            activity.getDialogs().hideProgressDialog();
            activity.getDialogs().showServerError(new PinResponseDialogListener(this, 2), null);
        } else {
            // With no dialogs to show an error in, the wizard closes without telling the user.
            activity.finish();
        }
    }
}
