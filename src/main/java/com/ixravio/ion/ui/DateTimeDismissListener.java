/*
 * Routes a dialog dismissal to one of two static DateTimeFragment handlers, chosen by the variant
 * fixed at construction, passing along the fragment and the dismissed dialog.
 */
package com.ixravio.ion.ui;

import android.content.DialogInterface;

public final class DateTimeDismissListener implements DialogInterface.OnDismissListener {
    public final int variant;
    public final DateTimeFragment fragment;

    public DateTimeDismissListener(DateTimeFragment fragment, int variant) {
        this.variant = variant;
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (variant) {
            case 0:
                DateTimeFragment.onDateDialogDismissed(fragment, dialog);
                break;
            // Every non-zero variant, including negatives, goes to the time-dialog handler.
            default:
                DateTimeFragment.onTimeDialogDismissed(fragment, dialog);
                break;
        }
    }
}
