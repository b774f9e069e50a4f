/*
 * Runs a four-digit PIN screen for three flows chosen by the static flowType: creating a PIN
 * (typed twice, then sent to the server), unlocking the session with an existing PIN, and changing
 * a PIN (the current PIN is validated, then the screen switches into the create flow). Keystrokes
 * land in one EditText, and a TextWatcher mirrors each digit into one of four slot TextViews,
 * shows it briefly, then conceals it with a TransitionDrawable, either at once when the next digit
 * arrives or through a delayed Runnable on a Handler. When the fourth digit arrives, submitPin
 * dispatches by flowType to a PinApiClient call, and its listener turns success, server error
 * codes and communication failures into dialogs, retries or a finished activity. setupDialog binds
 * the slot views, the Handler and the watcher, so slot updates rely on it having run first;
 * pinVerify and pinBuffer carry the two-step create state between entries.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonFragment;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PinEntryFragment handles the screen flow to create, verify and change PIN
 * <p>
 * pin_blank_block_transition is used to show PIN numbers
 **/
public class PinEntryFragment extends IonFragment {
    private static final String TAG = PinEntryFragment.class.getSimpleName();
    /**
     * Sizes the three per-slot arrays and every slot loop; the watcher treats index
     * PIN_ENTRY_LENGTH - 1, which is 3, as the last digit that triggers submission.
     */
    private static final int PIN_ENTRY_LENGTH = 4;
    /**
     * An unlock response with this status is handled as "PIN duration exceeded" rather than as a
     * successful unlock.
     */
    private static final int HTTP_MULTI_STATUS = 207;
    /**
     * Time the first complete create entry stays before onPinCreateConfirmed clears it for
     * re-entry; it is longer than the 500 ms conceal delay, so the fourth digit is already
     * concealing when the area is cleared.
     */
    private static final int DELAY_FOR_CONFIRM_MS = 750;
    /**
     * Length of the TransitionDrawable animation from the digit background to the concealed block.
     */
    private static final int PIN_BLOCK_ANIMATION_DURATION_MS = 250;
    /**
     * How long a freshly typed digit stays readable before its delayed conceal Runnable runs,
     * unless the next digit conceals it sooner.
     */
    private static final int PIN_BLOCK_ANIMATION_DELAY_MS = 500;
    /**
     * Value of the "error" field in a 422 create response that triggers the "obvious PIN" dialog;
     * any other value gets no dialog.
     */
    private static final String PIN_BLACKLISTED_ERROR = "PIN_BLACKLISTED";
    /**
     * Slot i is looked up by the view tag PIN_ENTRY_PREFIX + i, giving pin_entry_0 through
     * pin_entry_3.
     */
    private static final String PIN_ENTRY_PREFIX = "pin_entry_";
    // Top margin of the pin entry area in portrait orientation.
    private static final int ORIGINAL_TOP_MARGIN = 108;
    /**
     * Static, so setPinFlowType can set it before the fragment is built; it is shared by every
     * instance and is rewritten to PinCreate by handlePinChanged and by the session check in
     * onResume.
     */
    static PinFlowType flowType = PinFlowType.PinCreate;
    LinearLayout layPinEntryArea;
    TextView nameDisplayArea;
    TextView tenantDisplayArea;
    TextView errorDisplayArea;
    /**
     * Holds the real PIN text; the slot views only mirror it, and every submit path reads the PIN
     * from here.
     */
    EditText txtPinEntry;
    Button useBiometricsButton;
    private LinearLayout layPinContentArea;
    private Button emergencyCallButton;
    /**
     * Display slots, filled by tag lookup in setupDialog; entries stay null until that has run.
     */
    final TextView[] pinNumbers = new TextView[PIN_ENTRY_LENGTH];
    /**
     * First entry of the create flow. Null means the next complete entry is a first entry;
     * otherwise the next entry is compared against it.
     */
    private String pinVerify;
    /**
     * Non-null only during the confirmation delay after the first create entry; while set, the
     * watcher ignores every edit. onPinCreateConfirmed clears it.
     */
    private String pinBuffer;
    /**
     * Created in setupDialog and used for delayed conceals and the create confirmation delay;
     * onDetach removes everything still posted on it.
     */
    private Handler handler;
    /**
     * The pending conceal Runnable per slot, kept so it can be cancelled when the slot is cleared
     * or concealed early.
     */
    private final Runnable[] pinTransitionRunnable = new Runnable[PIN_ENTRY_LENGTH];
    /**
     * Boxed flags that are null until setupDialog sets each to false; concealPinCharacter unboxes
     * them, so it depends on setupDialog having run.
     */
    private final Boolean[] pinTransitioning = new Boolean[PIN_ENTRY_LENGTH];
    /**
     * Set by handlePinChanged so that the later create steps use "change" titles and success texts
     * instead of "create" ones.
     */
    private boolean showChangePinMessage;

    /**
     * Maps each EditText edit to a slot update. Typing 1, 2, 3, 4 gives start 0..3 with count 1
     * and before 0: at starts 0 to 2 the previous slot is concealed and the new digit shown, and
     * at start 3 the last-digit branch shows the digit and submits.
     */
    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            /* ignore */
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.d(TAG + ".TextWatcher", "start:" + start + " before:" + before + " count:" + count);

            if (pinBuffer != null) { // waiting to confirm the first pin entry.
                return;
            }

            // Covers the fourth position or beyond. For example, start 3 with count 1 conceals
            // slot 2, shows the digit in slot 3 and submits the whole EditText text.
            if (start >= PIN_ENTRY_LENGTH - 1 && count > 0) { // last digit entered
                // Concealing start - 1 hides the previous digit as soon as the next one is typed,
                // without waiting for its 500 ms Runnable.
                concealPinCharacter(start - 1);
                addPinCharacter(start, s.subSequence(start, start + count));
                submitPin();
            } else {
                if (count > 0) {
                    // Any new input hides the incorrect-PIN or mismatch message left from the
                    // previous attempt.
                    errorDisplayArea.setVisibility(View.INVISIBLE);
                }
                // Deleting the third digit reports start 2, before 1, count 0, so only slot 2 is
                // cleared.
                if (count < before) { // backspaced
                    deletePinCharacter(start);
                } else if (count == 1) {
                    // At start 0 this passes -1, which concealPinCharacter ignores through its i
                    // >= 0 check.
                    concealPinCharacter(start - 1);
                    addPinCharacter(start, s.subSequence(start, start + count));
                } else {
                    // Several characters inserted at once before the last position leave the slots
                    // unchanged even though the EditText now holds them.
                    Logger.d(TAG, "Multiple characters simultaneously entered into pin screen");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            /* ignore */
        }
    };

    /**
     * Handle response for request to create PIN
     */
    private final PinCreateListener pinCreateListener = new PinCreateListener();

    /**
     * Receives the result of PinApiClient.createPin; a body or no-content reply both count as
     * success and end in the same dialog.
     */
    final class PinCreateListener extends CernResponseListenerImpl<CernResponse<String>> {
        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        private void handleResponseOrNoContent() {
            final String successMessage = showChangePinMessage ? getString(R.string.pin_success_change_message) : getString(R.string.pin_success_message);
            final String successTitle = showChangePinMessage ? getString(R.string.pin_changed_title) : getString(R.string.pin_created_title);

            // The dialog's single button runs onSuccessDialogDone, which records the PIN and
            // closes the activity.
            showError(successTitle, successMessage, getString(R.string.pin_done_button), this::onSuccessDialogDone, null, null, null, null);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On a communication error, only the UI is reset; pinVerify is left as it was, so the
            // next complete entry is compared against the stored first entry.
            if (RequestHelper.isCommunicationError(error)) {
                resetUI();
            } else {
                // Only a 422 body is parsed. A missing "error" field makes getString throw
                // JSONException and reach the catch, and any other non-communication status gets
                // no dialog but still the reset below.
                if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                    try {
                        // The body is decoded as UTF-8 here, while the failure log below decodes
                        // it with the charset from the response headers.
                        JSONObject jsonResponse = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                        //retrieve the blacklist error message if applicable
                        String blackListError = jsonResponse.getString("error");
                        if (blackListError.equals(PIN_BLACKLISTED_ERROR)) {
                            showError(getString(R.string.pin_obvious_pin_title),
                                    getString(R.string.pin_obvious_pin_message),
                                    getString(R.string.pin_obvious_pin_continue_button),
                                    this::onErrorDialogRetry,
                                    null, null, null, null);
                        }
                    } catch (JSONException x) {
                        // try/catch in case error response from server does not parse correctly
                        OrionEventReporterFactory.getInstance().reportException(x, null);
                        try {
                            Logger.e(TAG + ".PinCreateErrorListener", "Error response did not parse correctly.  data:" + new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                        } catch (UnsupportedEncodingException x2) {
                            Logger.e(TAG + ".PinCreateErrorListener", "Could not support the charset specified in the response header");
                        }
                        if (getDialogs() != null) {
                            // Dismissing this dialog through cancelListener resets the entry UI.
                            getDialogs().showCommunicationError(error, cancelListener, null);
                        }
                    }
                }

                // Every non-communication failure restarts creation from the first entry: the
                // unlock title is set, the slots and text are cleared, and pinVerify is dropped.
                setTitle(R.string.pin_unlock_activity_title);
                resetPinArea();
                pinVerify = null;
            }
        }

        @Override
        public void onRequestFinished() {
            // Hides both dialogs once the create request has finished.
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }

        /**
         * Records that the user has a PIN before anything else. The biometric wizard starts only
         * on API 28 or newer, when the device can do biometrics, the reminder applies and the
         * tenant is not shared.
         */
        void onSuccessDialogDone(DialogInterface dialog, int which) {
            IonActivity activity = getIonActivity();
            IonAuthnSessionUtils.persistHasPin(activity, true);
            // Launch biometric wizard here
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && BiometricUtils.deviceHasBiometricAbility(activity)
                    && BiometricUtils.remindForBiometric()
                    && !IonAuthnSessionUtils.getTenant().isSharedTenant()) {
                BiometricManager.Factory.get().startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
            }
            // The activity is finished whether or not the wizard was started.
            activity.finish();
        }

        void onErrorDialogRetry(DialogInterface dialog, int which) {
            // The entry state was already reset after the 422 dialog was shown, so this only
            // refocuses the field for a fresh first entry.
            enableEditing();
        }
    }

    /**
     * Resets the pin entry UI when the communication error dialog is cancelled
     */
    private final DialogInterface.OnClickListener cancelListener = this::onCommunicationErrorCancelled;

    void onCommunicationErrorCancelled(DialogInterface dialog, int which) {
        resetUI();
    }

    /**
     * Only makes the message visible; callers set its text, and setupDialog reads this visibility
     * to pick the padding.
     */
    private void showPinIncorrectScreen() {
        errorDisplayArea.setVisibility(View.VISIBLE);
    }

    private void showProgressDialog() {
        // Each dialog helper does nothing when getDialogs() returns null.
        if (getDialogs() != null) {
            getDialogs().showProgressDialog();
        }
    }

    private void hideProgressDialog() {
        if (getDialogs() != null) {
            getDialogs().hideProgressDialog();
        }
    }

    private void hideAcknowledgmentDialog() {
        if (getDialogs() != null) {
            getDialogs().hideAcknowledgment();
        }
    }

    /**
     * Static and shared; it affects the next setupDialog and submitPin of any instance, so callers
     * set it before the screen is shown.
     */
    public static void setPinFlowType(PinFlowType aFlowType) {
        flowType = aFlowType;
    }

    /**
     * setupDialog rebinds the watcher, titles and focus; resetPinArea then clears all slots and
     * the text again.
     */
    private void resetUI() {
        // reset UI for pin entry
        errorDisplayArea.setVisibility(View.INVISIBLE);
        setupDialog();
        resetPinArea();
    }

    /**
     * The watcher clears only the slot at start on a deletion, which is slot 0 when the whole text
     * is cleared, so every slot is cleared here directly before the text.
     */
    private void resetPinArea() {
        for (int i = 0; i < PIN_ENTRY_LENGTH; i++) {
            deletePinCharacter(i);
        }
        txtPinEntry.setText("");
    }

    private void setTitle(int resourceId) {
        // set the action bar title if it's not null.
        if (getIonActivity() != null && getIonActivity().getSupportActionBar() != null) {
            getIonActivity().getSupportActionBar().setTitle(resourceId);
        }
    }

    /**
     * Unused buttons are passed as null text and null listener, as every caller here does.
     */
    private void showError(String title, String message, String primaryText, DialogInterface.OnClickListener primaryListener, String secondaryText, DialogInterface.OnClickListener secondaryListener, String acceptText, DialogInterface.OnClickListener acceptedListener) {
        if (getDialogs() != null) {
            getDialogs().showError(title, message, primaryText, primaryListener, secondaryText, secondaryListener, acceptText, acceptedListener);
        }
    }

    /**
     * Triggers touches on the pin fields to activate the soft keyboard.
     * This is called 100ms after enableEditing().
     */
    void enableEditingDeferred() {
        // Any exception from the simulated touch is only logged at info level.
        try {
            // Runs only while the window has focus and the field is focusable, because
            // enableEditing posts this 100 ms earlier and the state may have changed since.
            if (((getActivity() != null) && (getActivity().hasWindowFocus())) && (txtPinEntry.isFocusable())) {
                long downTime = SystemClock.uptimeMillis();
                // A down event at view coordinates 0,0 followed by an up event acts as a tap on
                // the field.
                MotionEvent event = MotionEvent.obtain(
                        downTime,
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0f, 0f,
                        0
                );
                //  dispatch twice, down and action, to simulate a click, making the keyboard visible
                txtPinEntry.dispatchTouchEvent(event);
                // Each obtained event is recycled right after it is dispatched.
                event.recycle();

                event = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0f, 0f,
                        0
                );
                txtPinEntry.dispatchTouchEvent(event);
                event.recycle();
            }
        } catch (Exception exc) {
            Logger.i(TAG, exc.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_pin_entry, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This removes pending slot conceals and the create confirmation; the deferred touch was
        // posted on txtPinEntry instead and guards itself with getActivity().
        if (handler != null) {
            // Remove all posted callbacks.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    /**
     * If the fragment has been paused as part of the pin screen, we need to redraw the fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (txtPinEntry != null) {
            // Redraws each character still in the EditText; each restored digit is shown again and
            // then concealed after the delay, like a fresh keystroke.
            for (int i = 0; i < txtPinEntry.length(); i++) {
                final CharSequence entry = txtPinEntry.getText();
                this.addPinCharacter(i, entry.subSequence(i, i + 1));
            }
        }
        // With no user in the session or a LOGIN_REQUIRED state, the logging-out token is cleared
        // and the activity finishes without any PIN flow.
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGIN_REQUIRED) {
            Logger.w(TAG, "onResume() encountered a null user in session or state has changed to logged out");
            IonSessionUtils.setLoggingOutToken(null);
            getIonActivity().finish();
        } else if (flowType == PinFlowType.PinChange) {
            showProgressDialog();
            SessionCheckHandler sessionCheckHandler = new SessionCheckHandler() {
                @Override
                public void onSuccess(Status status) {
                    SSOAuthnStateTracker.synchCompleted();
                    // If user no longer has pin, switch into pin create activity
                    if (!IonAuthnSessionUtils.getUser().hasPin()) {

                        // The static flow type is set before the new activity starts, so its
                        // fragment begins in the create flow.
                        PinEntryFragment.setPinFlowType(PinFlowType.PinCreate);
                        FragmentActivity activity = getActivity();

                        if (activity != null) {
                            startActivity(new Intent(activity, PinEntryActivity.class));
                            getActivity().finish();
                        }
                    }
                    hideProgressDialog();
                }

                @Override
                public boolean onFailure() {
                    hideProgressDialog();
                    return false;
                }
            };
            // The fragment's activity is cast to IonActivity for the session check.
            IonSessionHelper.checkSession((IonActivity) getActivity(), sessionCheckHandler);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layPinContentArea = view.findViewById(R.id.pin_content_layout);
        layPinEntryArea = view.findViewById(R.id.pin_entry_area);
        txtPinEntry = view.findViewById(R.id.pin_entry_field);
        nameDisplayArea = view.findViewById(R.id.pin_name_display);
        tenantDisplayArea = view.findViewById(R.id.pin_tenant_display);
        emergencyCallButton = view.findViewById(R.id.emergency_call_pin_button);
        useBiometricsButton = view.findViewById(R.id.use_biometrics_button);

        errorDisplayArea = view.findViewById(R.id.pin_error_message_area);
        // Starts hidden; setupDialog reads this visibility when choosing the content padding.
        errorDisplayArea.setVisibility(View.INVISIBLE);

        // Update top margin depending on orientation of device
        if (getIonActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams paramsPinEntryArea = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            paramsPinEntryArea.setMargins(paramsPinEntryArea.leftMargin, 0, paramsPinEntryArea.rightMargin, paramsPinEntryArea.bottomMargin);
            layPinEntryArea.setLayoutParams(paramsPinEntryArea);
        } else {
            LinearLayout.LayoutParams paramsPinEntryArea = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            paramsPinEntryArea.setMargins(paramsPinEntryArea.leftMargin, ORIGINAL_TOP_MARGIN, paramsPinEntryArea.rightMargin, paramsPinEntryArea.bottomMargin);
            layPinEntryArea.setLayoutParams(paramsPinEntryArea);
        }

        // Tapping this sends the emergency bypass broadcast.
        emergencyCallButton.setOnClickListener(this::onEmergencyBypassClicked);

        // Set onClick listener for setbiometricsButton
        setBiometricsOnClickListener(BiometricManager.Factory.get(), getActivity());
    }

    /**
     * The manager and activity are passed in; a click starts biometric unlock through them and
     * then finishes the given activity. Nothing happens if the button was not found.
     */
    public void setBiometricsOnClickListener(BiometricManager biometricManager, Activity activity) {
        if (useBiometricsButton != null) {
            useBiometricsButton.setOnClickListener(v -> {
                biometricManager.startBiometricUnlock(getIonActivity());
                activity.finish();
            });
        }
    }

    public void setupDialog() {
        Logger.d(TAG, "setupDialog()");
        // Removing before adding keeps exactly one watcher attached however often setupDialog
        // runs.
        txtPinEntry.removeTextChangedListener(pinWatcher);
        txtPinEntry.addTextChangedListener(pinWatcher);

        User user = IonAuthnSessionUtils.getUser();
        Activity activity = this.getActivity();
        // Without an activity, an added fragment or a user, nothing is bound, including the
        // handler, and the activity is finished when present.
        if ((activity == null) || (!isAdded()) || (user == null)) {
            if (activity != null) {
                activity.finish();
            }
        } else {
            nameDisplayArea.setText(getString(R.string.pin_name_display_format, user.getFirstName(), user.getLastName()));
            tenantDisplayArea.setText(IonAuthnSessionUtils.getTenant().tenantDisplay);
            // A new Handler on the current thread's looper replaces the earlier one on every call.
            handler = new Handler();
            for (int i = 0; i < PIN_ENTRY_LENGTH; i++) {
                pinNumbers[i] = layPinEntryArea.findViewWithTag(PIN_ENTRY_PREFIX + i);
                // Each flag is set to a non-null false before any conceal can unbox it.
                pinTransitioning[i] = false;
                deletePinCharacter(i);
                unregisterDelayedConcealRunnable(i);
            }
            // With the watcher attached, clearing the text reports a deletion at start 0, which
            // clears slot 0 again.
            txtPinEntry.setText("");
            // Tapping the entry area refocuses the field and brings the keyboard back.
            layPinEntryArea.setOnClickListener(this::onPinEntryClicked);

            switch (flowType) {
                case PinCreate:
                    setTitle(R.string.pin_setup_create_pin_header);
                    break;
                case PinChange:
                    setTitle(R.string.pin_enter_current_pin);
                    break;
                // PinUnlock has no break: after possibly showing the biometrics button it
                // continues into the default case, which sets the unlock title and may show the
                // emergency button.
                case PinUnlock:
                    if (showUseBiometricsButton(activity)) {
                        useBiometricsButton.setVisibility(View.VISIBLE);
                    }
                default:
                    setTitle(R.string.pin_unlock_activity_title);
                    if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(activity)) {
                        emergencyCallButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            /* Resize the content layout. 
             If error-text and/or the emergency call button is visible 
             we've got more content and need to dynamically change the padding on the large TextView in that view to fit all the content onto the screen  
             */
            if (emergencyCallButton.getVisibility() == View.VISIBLE || useBiometricsButton.getVisibility() == View.VISIBLE) {
                // A visible extra button with a visible error uses the error padding, a visible
                // button alone uses the normal padding, and no button uses the no-button padding;
                // getDimension returns pixels, truncated by the int cast.
                float padding;
                if (errorDisplayArea.getVisibility() == View.VISIBLE) {
                    padding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_error_padding_btn_visible);
                } else {
                    padding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_normal_padding_btn_visible);
                }
                changeTopPadding(layPinContentArea, (int) padding);
            } else {
                float padding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_padding_btn_invisible);
                changeTopPadding(layPinContentArea, (int) padding);
            }
            // Focus and the keyboard come last, after every view is reset.
            enableEditing();
        }
    }

    public boolean showUseBiometricsButton(Activity activity) {
        return BiometricUtils.canShowBiometricUnlock(activity);
    }

    /**
     * Static because it needs no fragment state; it only reports the cancelled-logout event.
     */
    public static void onLogoutCancelled(final DialogInterface dialog, final int which) {
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_CANCELED_LOGOUT", "SECURITY", null);
    }

    void onLogoutDialogConfirmed(DialogInterface dialog, int which) {
        // Used as the accept action of the logout dialog.
        AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
    }

    void onPinEntryClicked(View v) {
        Logger.d(TAG + ".onClickListener", "onClick");
        enableEditing();
    }

    /**
     * Button action of the too-many-attempts dialog; reauthentication starts with a null second
     * argument.
     */
    void onTooManyAttemptsReauthenticate(DialogInterface dialog, int which) {
        AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null);
    }

    /////////////////////////////////////////
    //        Authentication flow        ////
    /////////////////////////////////////////

    void onDurationExpiredReauthenticate(DialogInterface dialog, int which) {
        AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null);
    }

    /**
     * The broadcast Intent is built by IonAuthnHelper for the current activity.
     */
    void onEmergencyBypassClicked(View v) {
        getIonActivity().sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(getIonActivity()));
    }

    /**
     * The retry re-reads whatever the EditText holds at that moment.
     */
    void onPinChangeRetry(DialogInterface dialog, int which) {
        submitPinChange();
    }

    /**
     * Static, with the activity captured when the server-error dialog was built; the dialog
     * arguments are unused.
     */
    static void logoutFromPinChange(IonActivity activity, DialogInterface dialog, int which) {
        IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
    }

    /**
     * Same as logoutFromPinChange, used for the unlock failure dialog.
     */
    static void logoutFromPinUnlock(IonActivity activity, DialogInterface dialog, int which) {
        IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
    }

    /**
     * Conceals the PIN digit at index i. Posted delayed so the user can briefly see the typed digit.
     */
    private void concealDelayedPinDigit(int i) {
        // Runs from the Runnable posted by registerDelayedConcealRunnable.
        concealPinCharacter(i);
    }

    private void registerDelayedConcealRunnable(int i) {
        // The Runnable is stored per slot so unregisterDelayedConcealRunnable can cancel it; each
        // call replaces the stored reference.
        pinTransitionRunnable[i] = () -> concealDelayedPinDigit(i);
        handler.postDelayed(pinTransitionRunnable[i], PIN_BLOCK_ANIMATION_DELAY_MS);
    }

    private void unregisterDelayedConcealRunnable(int i) {
        // Setting the reference to null makes repeated calls no-ops.
        if (pinTransitionRunnable[i] != null) {
            handler.removeCallbacks(pinTransitionRunnable[i]);
            pinTransitionRunnable[i] = null;
        }
    }

    /**
     * Performs update of pin entry view with the input character.
     *
     * @param i The position of character in pin entry from 0 to 3.
     * @param s The CharSequence to add to pin entry.
     */
    private void addPinCharacter(int i, CharSequence s) {
        // Shows the digit and gives the slot a transition background, which concealPinCharacter
        // later animates to the concealed block.
        pinNumbers[i].setText(s);

        Resources resources = IonApplication.getInstance().getResources();
        TransitionDrawable trans = (TransitionDrawable) ResourcesCompat.getDrawable(resources, R.drawable.pin_blank_block_transition, null);
        pinNumbers[i].setBackground(trans);

        // Schedules the conceal 500 ms later, unless the next digit or a deletion gets there
        // first.
        registerDelayedConcealRunnable(i);
    }

    /**
     * Removes any pin character from entry view.
     *
     * @param i The position of character in pin entry from 0 to 3.
     */
    private void deletePinCharacter(int i) {
        // The dash background is not a TransitionDrawable, so concealPinCharacter leaves a cleared
        // slot alone.
        pinNumbers[i].setText("");

        Resources resources = IonApplication.getInstance().getResources();
        pinNumbers[i].setBackground(ResourcesCompat.getDrawable(resources, R.drawable.pin_layout_dash, null));

        // Clearing the flag lets the slot be concealed again after a new digit is typed into it.
        pinTransitioning[i] = false;
        unregisterDelayedConcealRunnable(i);
    }

    /**
     * Performs transform on the PIN digit entry at index i.
     */
    private void concealPinCharacter(int i) {
        // Acts only with a live, non-finishing activity, a non-negative index, a slot not already
        // concealing and a transition background; for example, an early conceal from the next
        // keystroke makes the later delayed call skip the slot.
        if ((getActivity() != null) && (i >= 0) && (!pinTransitioning[i]) && !getActivity().isFinishing() && pinNumbers[i].getBackground() instanceof TransitionDrawable) {
            pinTransitioning[i] = true;
            pinNumbers[i].setText("");
            TransitionDrawable transition = (TransitionDrawable) pinNumbers[i].getBackground();
            // Animates from the digit background to the concealed layer over 250 ms.
            transition.startTransition(PIN_BLOCK_ANIMATION_DURATION_MS);
            // The delayed conceal for this slot is no longer needed.
            unregisterDelayedConcealRunnable(i);
        }
    }

    /**
     * Change the top margin (padding) for a layout to the supplied pixel size
     */
    private static void changeTopPadding(View view, int topPx) {
        // Only the top padding changes; the other three are kept.
        view.setPadding(view.getPaddingLeft(), topPx, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Get focus on the editable text for enter the pin and bring up the keyboard.
     */
    public void enableEditing() {
        Logger.d(TAG, "enableEditing()");
        txtPinEntry.setEnabled(true);
        txtPinEntry.setFocusable(true);
        txtPinEntry.setFocusableInTouchMode(true);
        // Focus is requested first; the simulated tap 100 ms later opens the keyboard once the
        // field holds focus.
        txtPinEntry.requestFocus();
        // Delay ~100 millis before simulating a touch to bring up the keyboard.
        txtPinEntry.postDelayed(this::enableEditingDeferred, 100);
    }

    /**
     * Reports the entry, then dispatches by flowType; any other flow type submits nothing.
     */
    private void submitPin() {
        OrionEventReporterFactory.getInstance().reportEvent("PIN_ENTERED", "SECURITY", null);
        switch (flowType) {
            case PinCreate:
                submitPinCreate();
                break;
            case PinUnlock:
                submitPinUnlock();
                break;
            case PinChange:
                submitPinChange();
                break;
            default:
                break;
        }
    }

    /**
     * Handle submitting pin after create pin flow using PinApiClient
     */
    private void submitPinCreate() {
        // Example: the first 1234 is stored and pinBuffer blocks input for 750 ms, then the area
        // clears; a second 1235 shows the mismatch and drops pinVerify, while a second 1234 sends
        // the create request.
        if (pinVerify == null) {
            pinVerify = txtPinEntry.getText().toString();
            // Show try pin entry again
            pinBuffer = pinVerify;
            handler.postDelayed(this::onPinCreateConfirmed, DELAY_FOR_CONFIRM_MS);
        } else if (!pinVerify.equals(txtPinEntry.getText().toString())) {
            // The error is made visible before setupDialog so its padding calculation uses the
            // error padding.
            showPinIncorrectScreen();
            setupDialog();
            // The mismatch text is set after setupDialog.
            errorDisplayArea.setText(getString(R.string.pin_does_not_match));
            pinVerify = null;
        } else {
            showProgressDialog();
            PinApiClient.createPin(pinVerify, pinCreateListener, this);
        }
    }

    /**
     * Retries the pin unlock request.
     */
    void onPinUnlockRetry(DialogInterface dialog, int which) {
        submitPinUnlock();
    }

    void onPinCreateConfirmed() {
        // pinBuffer is cleared first, so the watcher handles the text reset and the next entry.
        pinBuffer = null;
        resetPinArea();
        if (showChangePinMessage) {
            setTitle(R.string.pin_confirm_change_pin);
        } else {
            setTitle(R.string.pin_confirm_pin);
        }
        enableEditing();
    }

    /**
     * Handle submitting pin change using PinApiClient.
     */
    private void submitPinChange() {
        // Progress is shown before the request; a null return from validatePin means no request
        // was sent, and a server-error dialog offers logout or retry.
        showProgressDialog();

        // Listener with isPinChange true, so success leads to handlePinChanged instead of an
        // unlock.
        if (PinApiClient.validatePin(
                txtPinEntry.getText().toString(),
                new PinUnlockListener(true),
                this) == null) {
            // fatal error - no pin change can be completed right now
            IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(
                    (dialog, which) -> logoutFromPinChange(activity, dialog, which),
                    this::onPinChangeRetry);
        }
    }

    /**
     * Listener shared by PIN unlock and by validating the current PIN in the change flow;
     * isPinChange, fixed at construction, picks which success path runs.
     */
    @Instrumented
    public final class PinUnlockListener extends CernResponseListenerImpl<CernResponse<String>> {
        private final boolean isPinChange;

        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResponseOrNoContent(false);
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            // A 207 reply means the PIN duration was exceeded; any other success status unlocks. A
            // no-content reply always counts as an unlock.
            handleResponseOrNoContent(response.statusCode == HTTP_MULTI_STATUS);
        }

        public PinUnlockListener(final boolean isPinChange) {
            this.isPinChange = isPinChange;
        }

        private void handleResponseOrNoContent(boolean isResponseStatusMultiStatus) {
            if (isPinChange) {
                handlePinChanged();
            } else {
                handleUnlock(isResponseStatusMultiStatus);
            }
        }

        /**
         * Switches the static flow to PinCreate and rebinds through setupDialog, then overrides
         * the create title with the change title; showChangePinMessage makes the later create
         * steps use change wording.
         */
        private void handlePinChanged() {
            hideAcknowledgmentDialog();
            hideProgressDialog();

            IonAuthnHelper.setLoggedIn(false);
            errorDisplayArea.setVisibility(View.INVISIBLE);
            flowType = PinFlowType.PinCreate;
            setupDialog();
            setTitle(R.string.pin_change_activity_title);
            pinVerify = null;  // submitPinCreate() reuses pinVerify
            showChangePinMessage = true;
        }

        private void handleUnlock(boolean isResponseStatusMultiStatus) {
            // Multi Status means the pin duration was exceeded
            if (isResponseStatusMultiStatus) {
                // A 207 reply leads to a reauthentication dialog instead of finishing the
                // activity.
                handleDurationPINTimedOut();
            } else {
                // We are successfully logged in at this point.
                IonAuthnHelper.setLoggedIn(false);
                IonActivity activity = getIonActivity();
                // Migrate the device storage map.
                DeviceStorageUtil.getInstance().migrateDeviceStorageMapForRegion(null);
                // Without an activity, the success event, the biometric attempts reset and the
                // finish are all skipped.
                if (activity != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("PIN_UNLOCK_SUCCESSFUL", "SECURITY", null);
                    BiometricUtils.setTooManyAttempts(false);
                    activity.finish();
                }

            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            IonActivity activity = getIonActivity();

            // A communication error only reports an event when an activity is present, then resets
            // the entry for another try.
            if (RequestHelper.isCommunicationError(error)) {
                if (activity != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("PIN_REQUEST_FAILED", "SECURITY", null);
                }
                resetUI();
            } else {
                // Check error response from the server.
                if (error.networkResponse != null) {
                    // A 401 marks the attempt limit as reached, stores the current authn response
                    // again through the activity-based setter, starts reauthentication and returns
                    // before the incorrect-PIN path.
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Logger.d(TAG, "The pin unlock transaction returned a 401");
                        // Re-trigger the login flows.
                        IonAuthnSessionUtils.persistHasExceededMaxAttempts(PinEntryFragment.this.getActivity(), true);
                        IonAuthnSessionUtils.setAuthnResponse(PinEntryFragment.this.getActivity(), IonAuthnSessionUtils.getAuthnResponse());
                        AuthenticationManager.Factory.get().startReauthentication(activity, null);
                        return;
                    } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        byte[] errorResponseBody = error.networkResponse.data;
                        // A 404 with a non-empty JSON body carrying a primitive "error" field always returns
                        // here. For PIN_ATTEMPTS_EXCEEDED, the too-many-attempts dialog is shown.
                        // Any other value is only logged and the pin area is left as is. An empty
                        // body, or a body without a usable "error", falls through to the 429 check and then
                        // to the incorrect-PIN screen.
                        if (errorResponseBody.length > 0) {
                            // Decoded with the platform default charset, which is UTF-8 on
                            // Android.
                            String responseAsString = new String(errorResponseBody);
                            Logger.d(TAG, "The pin unlock transaction returned: " + responseAsString);
                            JsonObject responseObject = null;
                            try {
                                // Gson is called through an instrumented wrapper; a parse failure
                                // is caught and leaves responseObject null.
                                responseObject = GsonInstrumentation.fromJson(new Gson(), responseAsString, JsonObject.class);
                            } catch (JsonParseException x) {
                                Logger.d(TAG, "Pin Unlock transaction returned a response body that is not JSON");
                            }
                            if (responseObject != null && responseObject.has("error") && responseObject.get("error").isJsonPrimitive()) {
                                String errorStatus = responseObject.get("error").getAsString();
                                if ("PIN_ATTEMPTS_EXCEEDED".equals(errorStatus)) {
                                    handleTooManyFailedPinAttempts();
                                    return;
                                } else {
                                    Logger.w(TAG, "Unexpected error message:" + responseAsString);
                                    return;
                                }
                            } else {
                                // a response 404 without the expected payload is an unexpected condition
                                Logger.d(TAG, "Pin Unlock transaction returned unrecognized response body");
                            }
                        }
                    }
                    // Reached for every status other than 401, and for a 404 that fell through; a
                    // 429 is treated as too many attempts.
                    if (error.networkResponse.statusCode == 429) {
                        Logger.d(TAG, "The pin unlock transaction returned a 429");
                        handleTooManyFailedPinAttempts();
                        return;
                    }
                }

                // Any other failure reports an event when an activity is present, shows the
                // incorrect-PIN message and rebinds through setupDialog, which clears the entry
                // and applies the error padding.
                if (activity != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("PIN_UNLOCK_FAILED", "SECURITY", null);
                }
                showPinIncorrectScreen();
                setupDialog();
            }
        }

        /**
         * Hides progress and shows a dialog whose only button starts reauthentication.
         */
        private void handleDurationPINTimedOut() {
            Logger.d(TAG, "handleDuratonPINTimedOut()");
            hideProgressDialog();
            showError(getString(R.string.pin_duration_exceeded_title),
                    getString(R.string.pin_duration_exceeded),
                    getString(R.string.pin_obvious_pin_continue_button),
                    PinEntryFragment.this::onDurationExpiredReauthenticate,
                    null, null, null, null);
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }
    }

    /**
     * Submits the entered pin to unlock the session
     */
    private void submitPinUnlock() {
        // Reports the unlock attempt and shows progress; a null return from unlockWithPin means no
        // request was sent, so a server-error dialog offers logout or a retry that re-reads the
        // EditText.
        OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION_WITH_PIN", "SECURITY", null);
        showProgressDialog();

        if (PinApiClient.unlockWithPin(
                txtPinEntry.getText().toString(),
                new PinUnlockListener(false),
                PinEntryFragment.this) == null) {
            IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(
                    (dialog, which) -> logoutFromPinUnlock(activity, dialog, which),
                    this::onPinUnlockRetry);
        }
    }

    /**
     * The attempt limit is persisted before the dialog, whose only button starts reauthentication.
     */
    private void handleTooManyFailedPinAttempts() {
        Logger.d(TAG, "handleTooManyFailedPinAttempts()");
        IonAuthnSessionUtils.persistHasExceededMaxAttempts(getActivity(), true);
        showError(getString(R.string.pin_too_many_attempts_title),
                getString(R.string.pin_maximum_attempts_exceeded),
                getString(R.string.pin_obvious_pin_continue_button),
                this::onTooManyAttemptsReauthenticate,
                null, null, null, null);
    }

    /**
     * The flow the pin screen is used for.
     */
    public enum PinFlowType {
        /**
         * The value in flowType selects titles, buttons and the submit path.
         */
        PinUnlock, PinCreate, PinChange
    }

    /**
     * Shows the logout confirmation dialog
     */
    public void showLogoutDialog() {
        // The accept button runs the logout; the cancel button only reports the cancelled-logout
        // event.
        DialogInterface.OnClickListener yesLogoutClickListener = this::onLogoutDialogConfirmed;
        DialogInterface.OnClickListener cancelLogoutClickListener = PinEntryFragment::onLogoutCancelled;

        String title = getString(R.string.login_screen_logout_dialog_title);
        User user = IonAuthnSessionUtils.getUser();
        // Without a user there is no name for the message, so logout runs at once with no dialog.
        if (user == null) {
            AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
        } else {
            //format the logged in username
            String message = getString(R.string.login_screen_logout_dialog_message_format, user.getUsername());
            //display the dialog
            showError(title, message, null, null, getString(android.R.string.cancel), cancelLogoutClickListener, getString(com.ixravio.cameracapture.production.R.string.logout), yesLogoutClickListener);
        }
    }

}
