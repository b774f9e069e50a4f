/*
 * Shows the logout reminder dialog and keeps the most recently created one in a static field, so
 * that the click handlers, the dismiss helper and the getter can reach it. showLogoutAlertDialog
 * inflates the layout, wires the switch and buttons, and shows the dialog. onCancelClick and
 * onContinueClick run the caller's callback first, then close the dialog and clear the field. The
 * dismiss listener also clears the field, so it does not keep pointing at a closed dialog.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Shows the logout reminder dialog.
 */

@SuppressWarnings("WeakerAccess")
public final class SSOLogoutActionDialog {

    /**
     * Holds only the latest dialog created. A second call to showLogoutAlertDialog replaces it
     * without closing the earlier one.
     */
    public static AlertDialog alertDialog;

    /**
     * This method shows a LogoutAction dialog without button click listeners.
     *
     * @param context: the activity context
     */
    public static void showLogoutAlertDialog(@NonNull Context context) {
        // Both buttons still get listeners here, but with null callbacks they only close the
        // dialog.
        showLogoutAlertDialog(context, null, null);
    }

    /**
     * This method shows a LogoutAction dialog with the given button click listeners.
     *
     * @param context:   the activity context
     * @param onConfirm: the click listener for continue button.
     * @param onCancel:  the click listener for cancel button.
     */
    @SuppressLint("InflateParams")
    public static void showLogoutAlertDialog(@NonNull Context context,
                                             @Nullable View.OnClickListener onConfirm,
                                             @Nullable View.OnClickListener onCancel) {

        View alertDialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_logout_action_inter, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(alertDialogContent);

        alertDialog = alertDialogBuilder.create();
        // The identity check matters when an older dialog is dismissed after a newer one was
        // created. That late dismissal must not null out the newer reference.
        alertDialog.setOnDismissListener(dialog -> {
            if (alertDialog == dialog) {
                alertDialog = null;
            }
        });

        SwitchCompat logoutRemindSwitch = alertDialogContent.findViewById(R.id.logout_remind_switch);
        Button logoutContinueButton = alertDialogContent.findViewById(R.id.logout_continue_button);
        Button logoutCancelButton = alertDialogContent.findViewById(R.id.logout_cancel_button);

        // The switch is checked before its listener is attached, so this default never writes the
        // preference. Only a user toggle calls setRemindForLogout.
        logoutRemindSwitch.setChecked(true);//Default value is to have the switch on
        logoutRemindSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            //update sharedpref
            new PreferenceHelperImpl(context).setRemindForLogout(isChecked);
        });

        logoutContinueButton.setOnClickListener(new DelegatingClickListener(onConfirm, 0));
        logoutCancelButton.setOnClickListener(new DelegatingClickListener(onCancel, 1));

        alertDialog.show();
    }

    public static void onCancelClick(@Nullable View.OnClickListener onCancel, @NonNull View view) {
        if (onCancel != null) {
            onCancel.onClick(view);
        }

        // Cancel notifies any cancel listener before dismissing, which then fires the dismiss
        // listener above. The field is nulled afterwards anyway, in case no dialog was showing.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
        alertDialog = null;
    }

    public static void onContinueClick(@Nullable View.OnClickListener onConfirm, @NonNull View view) {
        if (onConfirm != null) {
            onConfirm.onClick(view);
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /**
     * Does nothing when no dialog is tracked, so it can be called repeatedly.
     */
    public static void dismissLogoutAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public static AlertDialog getLogoutAlertDialog(){
        return alertDialog;
    }

    private SSOLogoutActionDialog() {
    }

}
