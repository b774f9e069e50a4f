package com.ixravio.ion.security.authentication.biometrics;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.biometric.BiometricPrompt;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * This activity is to authenticate the user with biometrics.
 */
public class BiometricAuthenticationActivity extends IonActivity {

    private static final String TAG = BiometricAuthenticationActivity.class.getSimpleName();
    /**
     * Static and built only once, so the title and negative text come from the first launch.
     * Subtitle and description are overwritten on every launch.
     */
    private static BiometricPrompt.PromptInfo.Builder biometricPromptBuilder;
    /**
     * A 207 status from the unlock call shows the PIN-timeout dialog instead of completing the
     * unlock.
     */
    private static final int HTTP_MULTI_STATUS = 207;

    private final String tenantName;
    private final String firstName;
    private final String lastName;
    private String fullName;
    /**
     * Read when the system constructs the activity, before onCreate. A tenant or user change after
     * that is not reflected in the names shown.
     */
    private final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();


    public BiometricAuthenticationActivity() {
        super();

        tenantName = ProvisionedTenant.getDisplayName(tenant);
        final User user = IonAuthnSessionUtils.getUser();
        if(null != user) {
            firstName = user.getFirstName();
            lastName = user.getLastName();
        } else {
            // With no user both names stay null and are still passed to the full_name format in
            // onCreate.
            firstName = null;
            lastName = null;
        }

    }

    /**
     * Launched when user attempts to reauthenticate.
     *
     * @param self The currently running BiometricAuthenticationActivity.
     * @param dialog The currently open Error Dialog.
     * @param which The value which dictates which button was clicked.
     */
    public static void reauthenticateOnClick(BiometricAuthenticationActivity self, DialogInterface dialog, int which) {
        self.reauthenticate(dialog, which);
    }

    /**
     * If the user's PIN has timed out, account for the code for that possibility and display dialog instructing the user
     * that their PIN has timed out.
     *
     * @param self The currently running BiometricAuthenticationActivity.
     */
    public static void onPinTimedOut(BiometricAuthenticationActivity self) {
        self.handleDurationPINTimedOut();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * If the user's PIN has timed out, account for the possibility and display dialog instructing the user
     * that their PIN has timed out.
     */
    private void handleDurationPINTimedOut() {

        Logger.d(TAG, "handleDuratonPINTimedOut()");
        final String title = getString(R.string.pin_duration_exceeded_title);
        final String message = getString(R.string.pin_duration_exceeded);
        showError(title, message, getString(R.string.pin_obvious_pin_continue_button), new BiometricDialogClickListener(0, this));
    }

    private void reauthenticate(DialogInterface dialog, int which) {

        // Start the re-authentication sequence
        final AuthenticationManager authenticationManager = AuthenticationManager.Factory.get();
        authenticationManager.startReauthentication(this, null);

    }

    /**
     * Launch biometrics prompt
     */
    private void launchBiometricPrompt(){

        final CernResponseListener<CernResponse<JSONObject>> responseListener = new CernResponseListenerImpl<CernResponse<JSONObject>>() {

            @Override
            public void onNoContent(CernResponse<JSONObject> response) {
                // Same handling as onResponse: 207 means the PIN timed out, and any other status
                // marks the session LOGGED_IN and closes this screen.
                if (HTTP_MULTI_STATUS == response.statusCode) {
                    BiometricAuthenticationActivity.onPinTimedOut(BiometricAuthenticationActivity.this);
                } else {
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    finish();
                }
            }

            @Override
            public void onResponse(CernResponse<JSONObject> response) {
                if(HTTP_MULTI_STATUS == response.statusCode) {
                    BiometricAuthenticationActivity.onPinTimedOut(BiometricAuthenticationActivity.this);
                } else {
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    finish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure is only reported when an ION activity is current. The state is not
                // changed and this activity is not finished.
                if(IonActivity.getCurrentIONBaseActivity() != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_REQUEST_FAILED", "SECURITY", null);
                }
                CernVolley.logVolleyError("error unlocking session", error);
            }
        };

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {

                // Someone has tried to use an android device to unlock the ion app. This may or may not be
                // the user doing so. Set a flag to omit biometric unlock for the remainder of the session.
                Logger.d(TAG, "An unrecoverable error occurred");

                // Only permanent lockout sets the flag, which makes canShowBiometricUnlock false
                // until the process ends or the setter resets it. Every error, including a cancel,
                // still falls back to PIN unlock.
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    BiometricUtils.setTooManyAttempts(true);
                }
                final IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
                if (currentActivity!=null) {
                    // PIN unlock is started on the current ION activity, which need not be this
                    // one.
                    PinManager.Factory.get().startPinUnlock(currentActivity);
                }
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A single unrecognized attempt keeps the prompt open, and no state changes.
                Logger.d(TAG, "Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Logger.d(TAG, "Fingerprint recognized successfully");
                // Logged-in is cleared before the server unlock. The state becomes LOGGED_IN only
                // once the response listener accepts the reply.
                IonAuthnHelper.setLoggedIn(false);
                SSOAuthenticationManager ssoAuthenticationManager = new SSOAuthenticationManager(getApplication());
                ssoAuthenticationManager.unlockSession(IonActivity.getCurrentIONBaseActivity(), responseListener);
            }
        };

        if(biometricPromptBuilder == null){
            biometricPromptBuilder = new BiometricPrompt.PromptInfo.Builder();
            biometricPromptBuilder
                    .setTitle(getString(R.string.biometric_prompt_title_unlock))
                    .setNegativeButtonText(getString(R.string.biometric_prompt_button_unlock));
        }

        // Prompt callbacks run on this executor, which lets them show dialogs and call finish.
        Executor executor = IonApplication.getInstance().getMainExecutor();
        if (executor == null) {
            throw new IllegalArgumentException("Executor must not be null.");
        }
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, authenticationCallback);

        try {

            // fullName must already be set, which is why onCreate formats it before launching the
            // prompt.
            biometricPromptBuilder.setSubtitle(fullName)
                    .setDescription(tenantName);
            final BiometricPrompt.PromptInfo promptInfo= biometricPromptBuilder.build();

            Logger.d(TAG, "Starting biometric prompt display");
            biometricPrompt.authenticate(promptInfo);

        }catch(Exception e){
            Logger.d(TAG, "Error generating biometric prompt: " + e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
    }


    /**
     * Shows an Error dialog with the supplied information.
     *
     * @param title Title for the dialog
     * @param message Message for dialog
     * @param positiveText Text for positive button, nullable
     * @param positiveClickListener Positive button's listener
     */
    private void showError(String title, String message,
                           String positiveText, DialogInterface.OnClickListener positiveClickListener) {

        // When no dialog helper is available, nothing is shown.
        if(getDialogs() != null) {
            getDialogs().showError(title, message, positiveText, positiveClickListener, null, null, null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_biometric_authentication);
        // Arguments go last name first, then first name, so the full_name resource must expect
        // that order.
        fullName = String.format(getString(R.string.full_name), lastName, firstName);

        launchBiometricPrompt();

    }

}
