package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.dialog.IonDialog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporter;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Per-activity dialog manager. It holds the activity weakly so a finished activity is not kept
 * alive. It keeps at most one progress, progress-message, full-screen and cancel-retry dialog at a
 * time, plus any number of error dialogs. The listener set and toast throttle are static and
 * shared by all instances.
 */
public class DialogController
{
    /**
     * Delay in milliseconds before the delayed acknowledgment toast appears.
     */
    private static final int SHORT_DELAY = 2000;
    private static final String DEFAULT_BLANK = "";
    private static final String TAG = DialogController.class.getSimpleName();
    private static long lastNotConnectedToastTime;
    /**
     * Error dialogs not yet dismissed. Every access synchronizes on this list.
     */
    private final ArrayList<AlertDialog> errorDialogs = new ArrayList<AlertDialog>();
    final WeakReference<IonActivity> ionActivityWeakReference;
    AlertDialog cancelRetryDialog;
    Toast delayedToast;
    AppCompatDialog fullScreenDialog;
    AppCompatDialog progressDialog;
    AppCompatDialog progressMessageDialog;
    Toast toast;
    public static final int DIALOG_TYPE_ERROR = 0;
    public static final int DIALOG_TYPE_PROGRESS = 1;
    public static final int DIALOG_TYPE_FULLSCREEN = 2;
    public static final int DIALOG_TYPE_CONFIRMATION = 3;

    /**
     * Passed in place of a string resource id to leave a confirmation button out.
     */
    public static final int NO_BUTTON = -1;
    private CountDownTimer timer;
    /**
     * Shared by every controller. A HashSet, so adding the same listener twice registers it once.
     * All access synchronizes on the set.
     */
    private static final HashSet<OnDialogListener> globalDialogListeners = new HashSet<OnDialogListener>();

    /**
     * flag=false: exactly one type per call, never combined.
     */
    @IntDef(flag = false, value =
            {
                    DIALOG_TYPE_ERROR,
                    DIALOG_TYPE_PROGRESS,
                    DIALOG_TYPE_FULLSCREEN,
                    DIALOG_TYPE_CONFIRMATION
            })
    public @interface DialogType
    {
    }

    public DialogController(IonActivity ionActivity)
    {
        ionActivityWeakReference = new WeakReference<IonActivity>(ionActivity);
    }

    /**
     * Shows AlertDialog for communication error and attaches the given click listeners.
     *
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener)
    {
        return showCommunicationError(null, cancelListener, retryListener, null);
    }

    /**
     * Shows AlertDialog for communication error and attaches the given click listeners.
     *
     * @param volleyError    the error whose message is appended, or <code>null</code>
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationError(VolleyError volleyError, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener)
    {
        return showCommunicationError(volleyError, cancelListener, retryListener, null);
    }

    /**
     * Shows AlertDialog for communication error and attaches the given click listeners.
     *
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancelListener,
                                              DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener)
    {
        return showCommunicationError(null, cancelListener, retryListener, dismissListener);
    }

    /**
     * Shows AlertDialog for communication error and attaches the given click listeners.
     *
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationError(VolleyError volleyError, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener,
                                              DialogInterface.OnDismissListener dismissListener)
    {
        boolean hasContext;
        IonActivity ionActivity = ionActivityWeakReference.get();
        hasContext = (ionActivity != null);

        if (hasContext)
        {
            showNotConnectedToast(ionActivity);
        }

        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY", "NETWORKING", null);
        hideCancelRetryDialog();

        // Without an activity the strings fall back to blanks and showError returns null. The
        // not-connected event is still reported.
        return showCancelRetryError(hasContext ? ionActivity.getString(R.string.network_error_title) : DEFAULT_BLANK, appendErrorMessage(volleyError,
                hasContext ? ionActivity.getString(R.string.network_error_message) : ""), cancelListener, retryListener, dismissListener);

    }

    /**
     * Shows AlertDialog for communication error and attaches the given click listener.
     *
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener retryListener)
    {
        return showCommunicationError((VolleyError) null, retryListener);
    }

    /**
     * Shows AlertDialog for communication error and attaches the given click listener.
     *
     * @param volleyError    the error whose message is appended, or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationError(VolleyError volleyError, DialogInterface.OnClickListener retryListener)
    {
        boolean hasContext;
        IonActivity ionActivity = ionActivityWeakReference.get();
        hasContext = (ionActivity != null);

        if (hasContext)
        {
            showNotConnectedToast(ionActivity);
        }

        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY", "NETWORKING", null);
        hideCancelRetryDialog();

        // Single Retry button in positive position, with no cancel button. The result still
        // replaces the cancel-retry dialog.
        return resetCancelRetryDialog(showError(hasContext ? ionActivity.getString(R.string.network_error_title) : DEFAULT_BLANK,
                appendErrorMessage(volleyError, hasContext ? ionActivity.getString(R.string.network_error_message) : ""),
                hasContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK, retryListener));
    }

    /**
     * Shows AlertDialog for communication error with the given title and message, falling back to the default
     * communication error when either is empty.
     *
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationErrorDialog(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener,
                                                    String networkErrorTitle, String networkErrorMessage)
    {
        return showCommunicationErrorDialog(null, cancelListener, retryListener, networkErrorTitle, networkErrorMessage);
    }

    /**
     * Shows AlertDialog for communication error with the given title and message, falling back to the default
     * communication error when either is empty.
     *
     * @param volleyError    the error whose message is appended in the fallback, or <code>null</code>
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationErrorDialog(VolleyError volleyError, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener,
                                                    String networkErrorTitle, String networkErrorMessage)
    {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean hasContext = (ionActivity != null);

        if (hasContext)
        {
            showNotConnectedToast(ionActivity);
        }

        hideCancelRetryDialog();

        // The custom title and message are used only when both are non-empty. This path reports
        // NOT_CONNECTED_DISPLAY itself. The fallback reports it inside showCommunicationError.
        if (!NullCheckUtils.isNullOrEmpty(networkErrorTitle) && !NullCheckUtils.isNullOrEmpty(networkErrorMessage))
        {
            OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY", "NETWORKING", null);
            // The cancel listener goes to the negative button and retry to the positive one.
            return resetCancelRetryDialog(showError(networkErrorTitle, networkErrorMessage, null, null, hasContext ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK,
                    cancelListener, hasContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK, retryListener, null));
        }
        return showCommunicationError(volleyError, cancelListener, retryListener, null);
    }

    /**
     * Shows AlertDialog for communication error with logout and retry options.
     *
     * @param volleyError    the error whose message is appended, or <code>null</code>
     * @param logoutListener the listener for the logout button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCommunicationErrorWithLogoutOption(VolleyError volleyError, DialogInterface.OnClickListener logoutListener, DialogInterface.OnClickListener retryListener)
    {
        boolean hasContext;
        IonActivity ionActivity = ionActivityWeakReference.get();
        hasContext = (ionActivity != null);

        if (hasContext)
        {
            showNotConnectedToast(ionActivity);
        }

        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY", "NETWORKING", null);
        hideCancelRetryDialog();

        // Logout is the negative button and Retry the positive one. The first, neutral slot is
        // left empty.
        return resetCancelRetryDialog(showError(hasContext ? ionActivity.getString(R.string.network_error_title) : DEFAULT_BLANK,
                appendErrorMessage(volleyError, hasContext ? ionActivity.getString(R.string.network_error_message) : ""), null, null,
                hasContext ? ionActivity.getString(R.string.logout) : DEFAULT_BLANK, logoutListener, hasContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK, retryListener));
    }

    /**
     * Shows AlertDialog for communication error with logout and retry options.
     *
     * @param logoutListener the listener for the logout button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     */
    public AlertDialog showCommunicationErrorWithLogoutOption(DialogInterface.OnClickListener logoutListener, DialogInterface.OnClickListener retryListener)
    {
        return showCommunicationErrorWithLogoutOption(null, logoutListener, retryListener);
    }

    /**
     * Shows a "not connected" toast, at most once per second.
     *
     * @param ionActivity the activity to show the toast in
     */
    public static void showNotConnectedToast(IonActivity ionActivity)
    {
        // The throttle is static, so it spans every controller and activity. Zero means no toast
        // has been shown yet. A later toast needs strictly more than 1000 ms to have passed: after
        // a toast at t=5000, a call at t=6000 is dropped and one at t=6001 is shown.
        if (ionActivity != null && !ionActivity.isFinishing()
                && (lastNotConnectedToastTime == 0 || System.currentTimeMillis() - lastNotConnectedToastTime > 1000))
        {
            // The timestamp is recorded before inflating, so a failure while building the toast
            // still counts toward the one-second throttle.
            lastNotConnectedToastTime = System.currentTimeMillis();
            View layout = ionActivity.getLayoutInflater().inflate(R.layout.not_connected_toast,
                    (ViewGroup) ionActivity.findViewById(R.id.toast_layout_not_connected));
            TextView text = layout.findViewById(R.id.textNotConnected);
            text.setText(ionActivity.getString(R.string.server_error_not_connected));
            Toast toast = new Toast(ionActivity);
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    private String appendErrorMessage(VolleyError volleyError, String networkErrorMessage)
    {
        // The base message must be non-null. Callers pass "" when there is no activity.
        StringBuilder sbMessage = new StringBuilder(networkErrorMessage);
        if (volleyError != null)
        {
            // Example: base "Network error" and error message "timeout" give "Network error :
            // timeout". A null error, or one without a message, leaves the base unchanged.
            String message = volleyError.getMessage();
            if (message != null)
            {
                // Append detailed message if available.
                sbMessage.append(" : ").append(message);
            }
        }
        return sbMessage.toString();
    }

    /**
     * Shows the AlertDialog with the cancel and retry options
     *
     * @param messageTitle   the message title
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCancelRetryError(String messageTitle, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener)
    {
        return showCancelRetryError(messageTitle, cancelListener, retryListener, null);
    }

    /**
     * Shows the AlertDialog with the cancel and retry options
     *
     * @param title          the message title
     * @param cancelListener the listener for the cancel button or <code>null</code>
     * @param retryListener  the listener for the retry button or <code>null</code>
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCancelRetryError(String title, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener,
                                            DialogInterface.OnDismissListener dismissListener)
    {
        Context context = ionActivityWeakReference.get();
        boolean hasContext = (context != null);

        hideCancelRetryDialog();

        // No message here: only a title, with Cancel as the negative button and Retry as the
        // positive one.
        return resetCancelRetryDialog(showError(title, null, null, null, hasContext ? context.getString(android.R.string.cancel) : DEFAULT_BLANK, cancelListener,
                hasContext ? context.getString(R.string.retry) : DEFAULT_BLANK, retryListener, dismissListener));
    }

    /**
     * Shows the AlertDialog with the cancel and retry options
     *
     * @return AlertDialog the dialog that was created and shown
     */
    public AlertDialog showCancelRetryError(String title, String message, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener,
                                            DialogInterface.OnDismissListener dismissListener)
    {
        Context context = ionActivityWeakReference.get();
        boolean hasContext = (context != null);

        hideCancelRetryDialog();

        return resetCancelRetryDialog(showError(title, message, null, null, hasContext ? context.getString(android.R.string.cancel) : DEFAULT_BLANK, cancelListener,
                hasContext ? context.getString(R.string.retry) : DEFAULT_BLANK, retryListener, dismissListener));
    }

    /**
     * Shows server error dialog with cancel and retry
     */
    public AlertDialog showServerError(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener)
    {
        return showServerError(cancelListener, retryListener, null);
    }

    /**
     * Shows server error dialog with cancel and retry
     *
     * @param cancelRetryOptionsListener cancelRetryOptionsListener
     */
    public AlertDialog showServerError(DialogInterface.OnClickListener cancelRetryOptionsListener, DialogInterface.OnClickListener retryListener,
                                       DialogInterface.OnDismissListener dismissListener)
    {
        Context context = ionActivityWeakReference.get();
        boolean hasContext = (context != null);
        String appName = (hasContext ? AppUtils.getAppName(context) : DEFAULT_BLANK);

        // The server error text is formatted with the app name. Without an activity the title is
        // blank and showError returns null.
        return showCancelRetryError(hasContext ? context.getString(R.string.server_error_message, appName) : DEFAULT_BLANK, cancelRetryOptionsListener,
                retryListener, dismissListener);
    }

    /**
     * Set the given alert dialog to be the cancel-retry dialog. Will dismiss any previously shown cancel-retry dialog.
     *
     * @param dialog the dialog to set as the cancel-retry dialog.
     * @return the dialog that was set.
     */
    private AlertDialog resetCancelRetryDialog(AlertDialog dialog)
    {
        // The previous cancel-retry dialog is always dismissed, so at most one is on screen. The
        // new value may be null when no activity was available.
        if (cancelRetryDialog != null)
        {
            cancelRetryDialog.dismiss();
        }

        cancelRetryDialog = dialog;
        return dialog;
    }

    /**
     * Dismisses all error dialogs.
     */
    public void hideErrorDialogs()
    {
        // Dismissing does not rely on the per-dialog dismiss listeners to empty the list; clear()
        // empties it here.
        synchronized (errorDialogs)
        {
            if (!errorDialogs.isEmpty())
            {
                for (AlertDialog dialog : errorDialogs)
                {
                    dialog.dismiss();
                }
                errorDialogs.clear();
            }
        }
    }

    public void hideCancelRetryDialog()
    {
        if (cancelRetryDialog != null)
        {
            cancelRetryDialog.dismiss();
            cancelRetryDialog = null;
        }
    }

    /**
     * Generates the dialog name tag. This is for OrionEventReporting. A successful Dialog Show or Dismiss will generate a {@link OrionEventReporter}.
     * Use the tag to determine which dialog was shown or dismissed.
     *
     * @param dialogType       the dialogType being referenced
     * @param isShowingListner based on if you are showing or dismissing
     * @return the string of the dialog name that was shown or dismissed. Example: If it was a Successful Progress Dialog Show, you would get 'PROGRESS_DIALOG_SHOW'
     */
    private static String getDialogCheckpointName(@DialogType int dialogType, boolean isShowingListner)
    {
        String dialogName;
        switch (dialogType)
        {
            case DIALOG_TYPE_PROGRESS:
                dialogName = "PROGRESS_DIALOG";
                break;
            case DIALOG_TYPE_ERROR:
                dialogName = "ALERT_VIEW";
                break;
            case DIALOG_TYPE_CONFIRMATION:
                dialogName = "CONFIRMATION_DIALOG";
                break;
            case DIALOG_TYPE_FULLSCREEN:
                dialogName = "FULLSCREEN_DIALOG";
                break;
            default:
                dialogName = "DIALOG";
                break;
        }
        // Example: DIALOG_TYPE_PROGRESS with isShowingListner true gives "PROGRESS_DIALOG_SHOW".
        // DIALOG_TYPE_ERROR maps to "ALERT_VIEW", and unknown types fall back to "DIALOG".
        dialogName = dialogName.concat(isShowingListner ? "_SHOW" : "_DISMISS");
        return dialogName;
    }

    /**
     * This listener will act on all on dialog callbacks. You can subscribe to the dialog callbacks by using {@link DialogController#addGlobalDialogListener(OnDialogListener)}
     * Note: <b>You should unsubscribe the listener when not needed anymore by using the {@link DialogController#removeGlobalDialogListener(OnDialogListener)} to avoid memory leaks.</b>
     */
    public interface OnDialogListener
    {
        /**
         * Will be called when a dialog of the specified dialogType is shown
         *
         * @param dialogType the dialogType of the dialog being showed
         * @param dialog     the dialog being shown
         */
        void onShow(@DialogType int dialogType, DialogInterface dialog);

        /**
         * Will be called when a dialog of the specified dialogType is dismissed
         *
         * @param dialogType the dialogType of the dialog that was dismissed
         * @param dialog     the dialog that was dismissed
         */
        void onDismiss(@DialogType int dialogType, DialogInterface dialog);

    }

    /**
     * Creates an {@link AlertDialog} with a single button. This adds an instance of {@link AlertDialog}
     * to the list of error dialogs internally.
     *
     * @param title         the title of the alert dialog
     * @param message       the message in the dialog
     * @param buttonText    the text of the button
     * @param clickListener the click handler for the button
     * @return the instance of {@link AlertDialog}, or null if there is no activity
     */
    public AlertDialog showError(String title, String message, String buttonText, DialogInterface.OnClickListener clickListener)
    {
        final IonActivity ionActivity = ionActivityWeakReference.get();
        AlertDialog errorDialog = null;

        if (ionActivity != null)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ionActivity);
            if (title != null)
            {
                dialogBuilder.setTitle(title);
            }
            dialogBuilder.setMessage(message);

            dialogBuilder.setInverseBackgroundForced(true);

            if (buttonText != null)
            {
                dialogBuilder.setPositiveButton(buttonText, clickListener);
            }

            // Create the dialog
            final AlertDialog createdDialog = dialogBuilder.create();
            errorDialog = createdDialog;
            errorDialog.setOnShowListener(DialogController::alertShown);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    onDismissGlobalListner(DIALOG_TYPE_ERROR, dialog);
                    // Removal keeps the list limited to dialogs not yet dismissed. Removing a
                    // dialog that hideErrorDialogs already cleared does nothing.
                    synchronized (errorDialogs)
                    {
                        errorDialogs.remove(createdDialog);
                    }
                }
            });
            Window dialogWindow = errorDialog.getWindow();
            if (dialogWindow != null)
            {
                dialogWindow.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
            }
            errorDialog.setCanceledOnTouchOutside(false);
            // Keep a copy in the list of dialogs so that they can be cleaned up later
            synchronized (errorDialogs)
            {
                errorDialogs.add(errorDialog);
            }
            if (!ionActivity.isFinishing())
            {
                showSafely(errorDialog);
            }
            // This report fires whether or not the dialog was actually shown. It is separate from
            // the "ALERT_VIEW_SHOW" sent by alertShown when the window appears, so a shown alert
            // yields two events, and only this one carries the "Title" attribute. The attribute
            // map is null when there is no title.
            OrionEventReporterFactory.getInstance().reportEvent("ALERT_VIEW_SHOW", "GENERAL", title != null ? new HashMap<String, Object>(1)
            {{
                put("Title", title);
            }} : null);
        }

        return errorDialog;
    }

    /**
     * Creates an {@link AlertDialog}. This adds an instance of {@link AlertDialog}
     * to the list of error dialogs internally.
     *
     * @param title          the title of the alert dialog
     * @param message        the message in the dialog
     * @param buttonTextOne  the text of the first button
     * @param clickListener  the click handler for the first button
     * @param buttonTextTwo  the text of the second button
     * @param onTwoClick     the click handler for the second button
     * @param buttonTextTree the text for the third button
     * @param onThreeclick   the click handler for the third button
     * @return the instance of {@link AlertDialog}, or null if there is no activity
     */
    public AlertDialog showError(String title, String message, String buttonTextOne, DialogInterface.OnClickListener clickListener, String buttonTextTwo, DialogInterface.OnClickListener onTwoClick,
                                 String buttonTextTree, DialogInterface.OnClickListener onThreeclick)
    {
        return showError(title, message, buttonTextOne, clickListener, buttonTextTwo, onTwoClick, buttonTextTree, onThreeclick, null);
    }


    /**
     * Creates an {@link AlertDialog}. This adds an instance of {@link AlertDialog}
     * to the list of error dialogs internally.
     *
     * @param title           the title of the alert dialog
     * @param message         the message in the dialog
     * @param buttonTextOne   the text of the first button
     * @param clickListener   the click handler for the first button
     * @param buttonTextTwo   the text of the second button
     * @param onTwoClick      the click handler for the second button
     * @param buttonTextTree  the text for the third button
     * @param onThreeclick    the click handler for the third button
     * @param dismissListener a dismiss listener to add
     * @return the instance of {@link AlertDialog}, or null if there is no activity
     */
    public AlertDialog showError(String title, String message, String buttonTextOne, DialogInterface.OnClickListener clickListener, String buttonTextTwo, DialogInterface.OnClickListener onTwoClick,
                                 String buttonTextTree, DialogInterface.OnClickListener onThreeclick, final DialogInterface.OnDismissListener dismissListener)
    {
        final IonActivity ionActivity = ionActivityWeakReference.get();
        AlertDialog errorDialog = null;

        if (ionActivity != null)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ionActivity);
            if (title != null)
            {
                dialogBuilder.setTitle(title);
            }
            dialogBuilder.setMessage(message);

            dialogBuilder.setInverseBackgroundForced(true);

            // Check that the buttons have titles and click listeners
            if (buttonTextOne != null)
            {
                // Button slots: the first text becomes neutral, the second negative, the third
                // positive. A null text omits that button, and a null listener just lets the click
                // dismiss the dialog.
                dialogBuilder.setNeutralButton(buttonTextOne, clickListener);
            }
            if (buttonTextTwo != null)
            {
                dialogBuilder.setNegativeButton(buttonTextTwo, onTwoClick);
            }
            if (buttonTextTree != null)
            {
                dialogBuilder.setPositiveButton(buttonTextTree, onThreeclick);
            }

            // Create the dialog
            final AlertDialog createdDialog = dialogBuilder.create();
            errorDialog = createdDialog;
            errorDialog.setOnShowListener(DialogController::alertShown);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Order on dismiss: global listeners and reporting first, then the caller's
                    // listener, then removal from errorDialogs.
                    onDismissGlobalListner(DIALOG_TYPE_ERROR, dialog);
                    if (dismissListener != null)
                    {
                        dismissListener.onDismiss(dialog);
                    }
                    synchronized (errorDialogs)
                    {
                        errorDialogs.remove(createdDialog);
                    }
                }
            });
            Window dialogWindow = errorDialog.getWindow();
            if (dialogWindow != null)
            {
                dialogWindow.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
            }
            errorDialog.setCanceledOnTouchOutside(false);
            // The cancel mapping is set up only when a second-button handler exists. Without one,
            // a cancel just dismisses the dialog.
            if (onTwoClick != null)
            {
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the dialog (back key; touch outside is turned off above) is
                        // reported to the second button's handler as a BUTTON_NEGATIVE click. The
                        // DialogInterface it receives is a stub whose cancel() and dismiss() do
                        // nothing, so the handler cannot close the real dialog through it and must
                        // not compare it with the shown dialog. Cancelling also dismisses, so the
                        // dismiss listener above still runs.
                        onTwoClick.onClick(new DialogInterface()
                        {
                            @Override
                            public void cancel()
                            {
                                //do nothing
                            }

                            @Override
                            public void dismiss()
                            {
                                //do nothing
                            }
                        }, AlertDialog.BUTTON_NEGATIVE);
                    }
                });
            }
            // Keep a copy in the list of dialogs so that they can be cleaned up later
            synchronized (errorDialogs)
            {
                errorDialogs.add(errorDialog);
            }
            if (!ionActivity.isFinishing())
            {
                showSafely(errorDialog);
            }
            // Reported whether or not the dialog was actually shown, with the same two-event
            // pattern as the single-button overload.
            OrionEventReporterFactory.getInstance().reportEvent("ALERT_VIEW_SHOW", "GENERAL", title != null ? new HashMap<String, Object>(1)
            {{
                put("Title", title);
            }} : null);
        }

        return errorDialog;
    }

    public AlertDialog showConfirmationDialog(@StringRes int title, @StringRes int message, @StringRes int buttonTextOne, DialogInterface.OnClickListener clickListener,
                                              @StringRes int buttonTextTwo, DialogInterface.OnClickListener onTwoClick, @StringRes int buttonTextTree, DialogInterface.OnClickListener onThreeclick)
    {
        return showConfirmationDialog(title, message, buttonTextOne, clickListener, buttonTextTwo, onTwoClick, buttonTextTree, onThreeclick, null);
    }

    public AlertDialog showConfirmationDialog(@StringRes int title, @StringRes int message, @StringRes int buttonTextOne, DialogInterface.OnClickListener clickListener,
                                              @StringRes int buttonTextTwo, DialogInterface.OnClickListener onTwoClick, @StringRes int buttonTextTree, DialogInterface.OnClickListener onThreeclick,
                                              final DialogInterface.OnDismissListener dismissListener)
    {
        final IonActivity ionActivity = ionActivityWeakReference.get();
        AlertDialog errorDialog = null;

        // Returns null without building anything when the activity is gone or finishing. Title and
        // message must be real string resources, since getString fails on an unknown id and there
        // is no NO_BUTTON path for them.
        if (ionActivity != null && !ionActivity.isFinishing())
        {
            String titleString = ionActivity.getString(title);
            String messageString = ionActivity.getString(message);
            String buttonTextOneString = nullOrString(buttonTextOne);
            String buttonTextTwoString = nullOrString(buttonTextTwo);
            String buttonTextThreeString = nullOrString(buttonTextTree);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ionActivity);
            // Title and message are required
            dialogBuilder.setTitle(titleString);
            dialogBuilder.setMessage(messageString);

            dialogBuilder.setInverseBackgroundForced(true);

            // Check that the buttons have titles and click listeners
            if (buttonTextOneString != null)
            {
                dialogBuilder.setNeutralButton(buttonTextOneString, clickListener);
            }
            if (buttonTextTwoString != null)
            {
                dialogBuilder.setNegativeButton(buttonTextTwoString, onTwoClick);
            }
            if (buttonTextThreeString != null)
            {
                dialogBuilder.setPositiveButton(buttonTextThreeString, onThreeclick);
            }

            // Create the dialog
            errorDialog = dialogBuilder.create();
            errorDialog.setOnShowListener(DialogController::confirmationShown);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    DialogController.confirmationDismissed(dismissListener, dialog);
                }
            });
            showSafely(errorDialog);
        }

        return errorDialog;
    }

    private String nullOrString(@StringRes int stringId)
    {
        // NO_BUTTON (-1) maps to null, which makes the caller omit that button. Any other id is
        // resolved, or gives null when the activity is gone.
        if (stringId == NO_BUTTON)
        {
            return null;
        }
        IonActivity activity = ionActivityWeakReference.get();
        if (activity != null)
        {
            return activity.getString(stringId);
        }
        else
        {
            return null;
        }
    }

    /**
     * Hides everything this controller tracks. Confirmation dialogs and showAsModal dialogs are
     * not tracked, so they stay.
     */
    public void cleanup()
    {
        hideProgressDialog();
        hideAcknowledgment();
        hideCancelRetryDialog();
        hideErrorDialogs();
        hideFullScreenDialog();
    }

    public void hideProgressDialog()
    {
        // The field is nulled even when the dialog was not showing, so the next showProgressDialog
        // builds a fresh one.
        synchronized (DialogController.class)
        {
            ensureDismissed(progressDialog);
            progressDialog = null;
        }
    }

    public boolean isProgressDialogShowing()
    {
        // Reads the field without the class lock used by show/hide.
        return (progressDialog != null) && progressDialog.isShowing();
    }

    public boolean isProgressMessageDialogShowing()
    {
        return (progressMessageDialog != null) && progressMessageDialog.isShowing();
    }

    public void hideProgressMessageDialog()
    {
        synchronized (DialogController.class)
        {
            ensureDismissed(progressMessageDialog);
            progressMessageDialog = null;
        }
    }

    public void hideFullScreenDialog()
    {
        ensureDismissed(fullScreenDialog);
        this.fullScreenDialog = null;
    }

    public void hideAcknowledgment()
    {
        if (timer != null)
        {
            // The timer is cancelled but kept. Nulling delayedToast below is what stops a late
            // onFinish from showing anything.
            timer.cancel();
        }
        if (toast != null)
        {
            toast.cancel();
            toast = null;
        }
        if (delayedToast != null)
        {
            delayedToast.cancel();
            delayedToast = null;
        }
    }


    /**
     * Sets the dialog should be modal
     *
     * @param dialog the dialog
     */
    public static void makeModal(Dialog dialog)
    {
        // Disable the ability to touch outside the dialog or cancel it
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        //Show dialog
        showSafely(dialog);

    }

    /**
     * Notes: This call starts/shows an activity indicator
     */
    @SuppressWarnings("FocusableViewUnableToFocus")
    public Dialog showProgressDialog()
    {
        // The class-wide lock is shared by every controller instance, so progress show/hide calls
        // from any activity are serialized against each other. isProgressDialogShowing reads
        // without it.
        synchronized (DialogController.class)
        {

            IonActivity ionActivity = ionActivityWeakReference.get();

            // Remove any existing acknowledgments
            hideAcknowledgment();
            if (ionActivity != null && !ionActivity.isFinishing())
            {
                // An already-showing progress dialog is reused, so repeated calls do not stack
                // spinners. Acknowledgment toasts are cleared either way.
                if (!isProgressDialogShowing())
                {
                    progressDialog = new AppCompatDialog(ionActivityWeakReference.get(), 0);
                    progressDialog.setOnShowListener(DialogController::progressShown);
                    progressDialog.setOnDismissListener(DialogController::progressDismissed);
                    // Set the dialog to being modal
                    try
                    {
                        // makeModal also shows the dialog, so the ProgressBar content is attached
                        // after show(). A RuntimeException from makeModal is only logged, and the
                        // unshown dialog is still stored and returned.
                        makeModal(progressDialog);
                    }
                    catch (RuntimeException e)
                    {
                        Logger.w(TAG, e.getMessage());
                    }

                    progressDialog.setContentView(new ProgressBar(ionActivityWeakReference.get()));
                }
            }

            // When the activity is gone or finishing, this returns whatever progressDialog already
            // holds, which may be null.
            return progressDialog;
        }
    }

    /**
     * Shows an activity indicator with custom message
     *
     * @param message the message to be displayed
     */
    public Dialog showProgressMessageDialog(String message)
    {
        synchronized (DialogController.class)
        {
            final IonActivity ionActivity = ionActivityWeakReference.get();
            // Remove any existing acknowledgments
            hideAcknowledgment();
            if (ionActivity != null && !ionActivity.isFinishing())
            {
                // Unlike the plain progress dialog, a message dialog is always replaced. A showing
                // one is dismissed first so only the newest message is visible.
                if (isProgressMessageDialogShowing())
                {
                    hideProgressMessageDialog();
                }
                progressMessageDialog = new AppCompatDialog(ionActivityWeakReference.get(), 0);
                progressMessageDialog.setOnShowListener(DialogController::progressMessageShown);
                progressMessageDialog.setOnDismissListener(DialogController::progressMessageDismissed);

                progressMessageDialog.setContentView(R.layout.progress_with_text);
                final EditText progressText = progressMessageDialog.findViewById(R.id.progressText);
                // The message is set only when non-null and the layout has the progressText view.
                // Otherwise the layout's own text stays.
                if (message != null && progressText != null)
                {
                    progressText.setText(message);
                }

                // Set the dialog to being modal
                makeModal(progressMessageDialog);

            }

            return progressMessageDialog;
        }
    }

    /**
     * Shows a full screen dialog to the calling IonActivity with specified contentView
     *
     * @param contentView the contentView of the full screen dialog
     * @return the dialog set to fullscreen size
     */
    public AppCompatDialog showFullScreenDialog(View contentView)
    {
        IonActivity ionActivity = ionActivityWeakReference.get();
        // A new dialog is built and stored even when the activity is gone, but it is shown only
        // while the activity is alive and not finishing.
        hideFullScreenDialog();
        fullScreenDialog = new IonDialog(ionActivity, com.ixravio.ion.ui.R.style.IxravioThemeNoActionBar);
        fullScreenDialog.setOnShowListener(DialogController::fullScreenShown);
        fullScreenDialog.setOnDismissListener(DialogController::fullScreenDismissed);
        Window dialogWindow = fullScreenDialog.getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
        }
        fullScreenDialog.setContentView(contentView);
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setCanceledOnTouchOutside(false);
        if (ionActivity != null && !ionActivity.isFinishing())
        {
            showSafely(fullScreenDialog);
        }
        return fullScreenDialog;
    }

    public AlertDialog showServerErrorWithLogoutOption(final DialogInterface.OnClickListener logoutListener, final DialogInterface.OnClickListener retryListener)
    {
        Context context = ionActivityWeakReference.get();
        boolean hasContext = (context != null);
        String appName = hasContext ? AppUtils.getAppName(context) : DEFAULT_BLANK;
        return resetCancelRetryDialog(showError(hasContext ? context.getString(R.string.server_error_message, appName) : DEFAULT_BLANK,
                null, null, null, hasContext ? context.getString(R.string.logout) : DEFAULT_BLANK, logoutListener, hasContext ? context.getString(R.string.retry) : DEFAULT_BLANK, retryListener));
    }

    public AlertDialog showServerErrorDialog(final DialogInterface.OnClickListener logoutListener, final DialogInterface.OnClickListener retryListener,
                                             String networkErrorTitle, String networkErrorMessage)
    {

        Context context = ionActivityWeakReference.get();
        boolean hasContext = (context != null);

        // The custom title and message are used only when both are non-empty. Otherwise it falls
        // back to the standard server error.
        if (!NullCheckUtils.isNullOrEmpty(networkErrorTitle) && !NullCheckUtils.isNullOrEmpty(networkErrorMessage))
        {
            hideCancelRetryDialog();
            // The logout listener is attached to the button labelled with the platform cancel
            // string, in negative position. Retry is positive.
            return resetCancelRetryDialog(showError(networkErrorTitle, networkErrorMessage, null, null, hasContext ? context.getString(android.R.string.cancel) : DEFAULT_BLANK, logoutListener,
                    hasContext ? context.getString(R.string.retry) : DEFAULT_BLANK, retryListener));

        }
        else
        {
            return showServerError(logoutListener, retryListener);
        }

    }

    public AlertDialog showVolleyError(VolleyError error, DialogInterface.OnClickListener cancelRetryOptionsListener,
                                       DialogInterface.OnClickListener retryListener)
    {
        return showVolleyError(error, cancelRetryOptionsListener, retryListener, null);
    }

    public AlertDialog showVolleyError(VolleyError error, DialogInterface.OnClickListener cancelRetryOptionsListener,
                                       DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener)
    {
        // Errors RequestHelper classes as communication errors get the not-connected dialog with
        // the error text appended. All others get the server error dialog.
        if (!RequestHelper.isCommunicationError(error))
        {
            return showServerError(cancelRetryOptionsListener, retryListener, dismissListener);
        }
        else
        {
            return showCommunicationError(error, cancelRetryOptionsListener, retryListener, dismissListener);
        }
    }

    public AlertDialog showVolleyErrorWithLogoutOption(VolleyError error, final DialogInterface.OnClickListener logoutOptionsListener,
                                                       DialogInterface.OnClickListener retryListener)
    {
        // Same split as showVolleyError, with a logout button in place of cancel.
        if (!RequestHelper.isCommunicationError(error))
        {
            return showServerErrorWithLogoutOption(logoutOptionsListener, retryListener);
        }
        else
        {
            return showCommunicationErrorWithLogoutOption(error, logoutOptionsListener, retryListener);
        }
    }

    /**
     * Listeners stay registered until removed and are shared across all activities, so a listener
     * that holds an activity keeps it alive until removeGlobalDialogListener is called.
     */
    public static void addGlobalDialogListener(OnDialogListener dialogListener)
    {
        synchronized (globalDialogListeners)
        {
            globalDialogListeners.add(dialogListener);
        }
    }

    public static void removeGlobalDialogListener(OnDialogListener dialogListner)
    {
        synchronized (globalDialogListeners)
        {
            globalDialogListeners.remove(dialogListner);
        }
    }

    private static void onDismissGlobalListner(@DialogType int dialogType, DialogInterface dialog)
    {

        // Reports the dismiss checkpoint before notifying listeners, for example
        // "ALERT_VIEW_DISMISS" for error dialogs.
        OrionEventReporterFactory.getInstance().reportEvent(getDialogCheckpointName(dialogType, false), "GENERAL", null);

        // Listeners are called while the set's monitor is held. A listener that adds or removes
        // global listeners from inside onShow/onDismiss on the same thread would modify the set
        // mid-iteration and throw ConcurrentModificationException. Reporting happens before any
        // listener runs.
        synchronized (globalDialogListeners)
        {
            for (OnDialogListener dialogListener : globalDialogListeners)
            {
                dialogListener.onDismiss(dialogType, dialog);
            }
        }
    }

    private static void onShowGlobalListner(@DialogType int dialogType, DialogInterface dialog)
    {
        OrionEventReporterFactory.getInstance().reportEvent(getDialogCheckpointName(dialogType, true), "GENERAL", null);
        // The same rule as for dismiss applies: listeners must not change the listener set from
        // inside onShow.
        synchronized (globalDialogListeners)
        {
            for (OnDialogListener dialogListener : globalDialogListeners)
            {
                dialogListener.onShow(dialogType, dialog);
            }
        }
    }

    public static void progressDismissed(DialogInterface dialog)
    {
        onDismissGlobalListner(DIALOG_TYPE_PROGRESS, dialog);
    }

    public static void progressMessageDismissed(DialogInterface dialog)
    {
        onDismissGlobalListner(DIALOG_TYPE_PROGRESS, dialog);
    }

    public static void fullScreenDismissed(DialogInterface dialog)
    {
        onDismissGlobalListner(DIALOG_TYPE_FULLSCREEN, dialog);
    }

    public static void confirmationDismissed(DialogInterface.OnDismissListener dismissHandler, DialogInterface dialog)
    {
        onDismissGlobalListner(DIALOG_TYPE_CONFIRMATION, dialog);
        // Global listeners run before the caller's own dismiss handler.
        if (dismissHandler != null)
        {
            dismissHandler.onDismiss(dialog);
        }
    }

    public static void alertShown(DialogInterface dialog)
    {
        onShowGlobalListner(DIALOG_TYPE_ERROR, dialog);
    }

    public static void progressShown(DialogInterface dialog)
    {
        onShowGlobalListner(DIALOG_TYPE_PROGRESS, dialog);
    }

    public static void progressMessageShown(DialogInterface dialog)
    {
        // Progress-message dialogs report and notify exactly like plain progress dialogs
        // ("PROGRESS_DIALOG_SHOW").
        onShowGlobalListner(DIALOG_TYPE_PROGRESS, dialog);
    }

    public static void fullScreenShown(DialogInterface dialog)
    {
        onShowGlobalListner(DIALOG_TYPE_FULLSCREEN, dialog);
    }

    public static void confirmationShown(DialogInterface dialog)
    {
        onShowGlobalListner(DIALOG_TYPE_CONFIRMATION, dialog);
    }

    /**
     * Shows a dialog without letting a stale window crash the caller. BadTokenException is thrown
     * when the activity's window token is no longer valid. The exception is logged and swallowed,
     * so the dialog is left created but not showing, and any field or list that already holds it
     * keeps holding it.
     */
    private static void showSafely(Dialog dialog)
    {
        try
        {
            dialog.show();
        }
        catch (WindowManager.BadTokenException | IllegalArgumentException e)
        {
            Logger.e(TAG, "Exception thrown when showing dialog", e);
        }
    }

    /**
     * Dismisses only a dialog that is currently showing, so null and already-hidden dialogs are
     * no-ops. Callers null their field afterwards either way. IllegalArgumentException, as when
     * the dialog's view is no longer attached to the window manager, is logged and not rethrown.
     */
    private static void ensureDismissed(Dialog dialog)
    {
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                dialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                Logger.e(TAG, "Exception thrown when dismissing dialog", e);
            }
        }
    }

    @SuppressLint("ShowToast")
    public void showAcknowledgment(String immediate, String delayed)
    {
        // Any previous immediate toast, delayed toast and pending timer are cancelled first, so at
        // most one acknowledgment sequence is active.
        hideAcknowledgment();
        IonActivity ionActivity = ionActivityWeakReference.get();
        if (ionActivity != null && !ionActivity.isFinishing())
        {
            // With only an immediate text, one LENGTH_LONG toast is shown and nothing is
            // scheduled. When a delayed text is also given, the immediate toast is LENGTH_SHORT. A
            // delayed text alone is shown only after SHORT_DELAY. With both texts null nothing is
            // shown.
            if (delayed == null && immediate != null)
            {
                toast = Toast.makeText(ionActivity, immediate, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                return;
            }
            else
            {
                if (immediate != null)
                {
                    toast = Toast.makeText(ionActivity, immediate, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            }

            if (delayed == null)
            {
                return;
            }
            delayedToast = Toast.makeText(ionActivity, delayed, Toast.LENGTH_SHORT);
            delayedToast.setGravity(Gravity.TOP, 0, 0);
            // One 2000 ms interval means onTick is never useful and onFinish fires once, about 2 s
            // after start. The delayedToast null check lets hideAcknowledgment suppress a pending
            // toast even if the timer callback still arrives.
            timer = new CountDownTimer(SHORT_DELAY, SHORT_DELAY)
            {

                @Override
                public void onTick(long millisUntilFinished)
                {
                    // do nothing
                }

                @Override
                public void onFinish()
                {
                    if (delayedToast != null)
                    {
                        delayedToast.show();
                    }
                }
            };
            timer.start();
        }
    }

    public Dialog showAsModal(View view)
    {
        IonActivity ionActivity = ionActivityWeakReference.get();
        // The dialog is created before the activity check. It is made modal and shown only for a
        // live activity, and otherwise returned unshown. Content is set after showing.
        AppCompatDialog dialog = new IonDialog(ionActivity);
        if (ionActivity != null && !ionActivity.isFinishing())
        {
            makeModal(dialog);
        }
        dialog.setContentView(view);
        return dialog;
    }

    public AlertDialog showChromeMissingError(DialogInterface.OnClickListener retryClick)
    {
        // Cleanup other visible dialogs if needed
        cleanup();
        Context ctx = ionActivityWeakReference.get();
        // The activity reference must still be live here, since ctx is dereferenced directly.
        // Existing dialogs are cleared first so this error stands alone.
        return showError(ctx.getString(R.string.system_error_message), ctx.getString(R.string.system_chrome_detail), null, null, ctx.getString(R.string.close),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        IonActivity ionActivity = ionActivityWeakReference.get();
                        if (ionActivity != null)
                        {
                            // Finishes every activity in the task before the process exits.
                            ionActivity.finishAffinity();
                        }
                        // Close ends the whole app: every activity in the task is finished, then
                        // the process exits. Retry appears only when retryClick is non-null.
                        System.exit(0);
                    }
                },
                retryClick != null ? ctx.getString(R.string.error_retry) : null, retryClick);
    }

    public AlertDialog showSessionReset(DialogInterface.OnClickListener clickListener)
    {
        Context ctx = ionActivityWeakReference.get();
        boolean hasContext = ctx != null;
        // Close sits in the negative position. This dialog is tracked as an error dialog, not as
        // the cancel-retry dialog.
        return showError(hasContext ? ctx.getString(R.string.application_session_id_reset_title) : DEFAULT_BLANK, hasContext ?
                ctx.getString(R.string.application_session_id_reset_body) : DEFAULT_BLANK, null, null, hasContext ? ctx.getString(R.string.close) : DEFAULT_BLANK, clickListener, null, null);
    }

}
