package com.ixravio.ion.security.authentication.pin;

import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.R;

/**
 * Response listener for the PIN delete request. It keeps the activity so it can hide the progress
 * dialog and finish it.
 */
class PinRemoveResponseListener extends CernResponseListenerImpl<CernResponse<String>> {

    final PinRemoveWizardActivity activity;

    public PinRemoveResponseListener(PinRemoveWizardActivity activity) {
        super();
        this.activity = activity;
    }

    public static void onDoneClicked(PinRemoveResponseListener listener, DialogInterface dialog, int which) {
        listener.activity.finish();
    }

    @Override
    public void onRequestFinished() {
        // A null getDialogs() is skipped here and in onErrorResponse instead of throwing.
        if (activity.getDialogs() != null) {
            activity.getDialogs().hideProgressDialog();
        }
    }

    @Override
    public void onNoContent(CernResponse<String> stringCernResponse) {
        // A no-content response counts as success. It shows a done dialog whose button finishes
        // the activity through PinResponseDialogListener kind 2.
        activity.getDialogs()
                .showError(activity.getString(R.string.pin_remove_title), activity.getString(R.string.pin_remove_message), activity.getString(R.string.pin_done_button), new PinResponseDialogListener(this, 2), null, null, null, null);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Logger.d(PinRemoveWizardActivity.getLogTag(), "remove pin onErrorResponse");
        if (activity.getDialogs() != null) {
            activity.getDialogs().hideProgressDialog();
        }
        // On error the activity closes with no message. The local PIN flag was already cleared
        // when the request was sent.
        activity.finish();
    }
}
