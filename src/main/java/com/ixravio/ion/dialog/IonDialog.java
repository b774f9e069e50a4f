package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import com.ixravio.ion.reporting.OrionEventReporterFactory;

/**
 * Use this Dialog in place of the standard AppCompatDialog.  It includes Orion analytic event logging
 */
public class IonDialog extends AppCompatDialog {
    /**
     * Theme id 0 lets AppCompatDialog pick the context's default dialog theme.
     */
    public IonDialog(Context context) {
        super(context, 0);
    }

    public IonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void dismiss() {
        // Reported after the dialog is dismissed, while show() reports before showing, so a
        // dismiss event never precedes its dialog's removal.
        super.dismiss();
        //report dismiss alert view
        OrionEventReporterFactory.getInstance().reportEvent(
                "ALERT_VIEW_DISMISS",
                "GENERAL",
                null);
    }

    @Override
    public void show() {
        //report show alert view
        OrionEventReporterFactory.getInstance().reportEvent(
                "ALERT_VIEW_SHOW",
                "GENERAL",
                null);
        super.show();
    }
}
