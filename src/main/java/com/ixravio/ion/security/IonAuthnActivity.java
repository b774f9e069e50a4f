package com.ixravio.ion.security;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Base activity that drives the authentication manager through the CREATE, START and RESUME states
 * and tracks whether requests were made while authenticated.
 */
public abstract class IonAuthnActivity extends IonActivity implements AuthnActivity {
    /**
     * Intent extra key for overriding the unlock.
     */
    public static final String OVERRIDE_UNLOCK = IonAuthnActivity.class.getName()+".OVERRIDE_UNLOCK";
    
    /**
     * The constant SHOW_PIN_WIZARD_EXTRA.
     */
    public static final String SHOW_PIN_WIZARD_EXTRA = "SHOW_PIN_WIZARD";

    /**
     * The constant SHOW_BIOMETRIC_WIZARD_EXTRA.
     */
    public static final String SHOW_BIOMETRIC_WIZARD_EXTRA = "SHOW_BIOMETRIC_WIZARD";

    private static final String TAG = IonAuthnActivity.class.getSimpleName();

    public boolean authenticated = false;
    public boolean authnCreate = false;
    public boolean authnStart = false;
    public boolean showPinWizard = false;
    public boolean showBiometricWizard = false;
    public boolean overrideUnlock = false;
    protected boolean sSOTracking = true;

    /**
     * To be called for all State lifecycle changes; runs the authentication manager's lifecycle unless finishing.
     *
     * @param state The current State of the AuthnActivity {@link com.ixravio.ion.security.AuthnActivity.State} enum.
     */
    private void runAuthnLifeCycle(final State state) {
        // A finishing activity skips the manager and is marked unauthenticated, so no
        // authentication flow starts from a closing screen.
        if (isFinishing()) {
            authenticated = false;
            return;
        }
        getAuthenticationManager().runAuthnLifeCycle(this, state);

    }

    public static void setAllowInsecureWindowCapability(final boolean enable) {
        // Static, so the setting applies to every activity.
        allowInsecureWindowCapability = enable;
    }

    /**
     * Adds a request, logging a warning when the application is not logged in.
     *
     * @param <T>     the type parameter
     * @param <S>     the type parameter
     * @param request the request
     * @return the request
     */
    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        final boolean validLogin = getAuthenticationManager().isLoggedInWithInactivityCheck();
        // Once authenticated is true, the inactivity check result no longer matters. The request
        // is queued either way, and only a warning is logged when neither holds.
        if (authenticated || validLogin) {
            authenticated = true;
        } else {
            Logger.w(TAG, "Adding a secured request to queue but the application is not logged in (with inactivity check).");
        }
        return super.addRequest(request);
    }


    /**
     * Delegating getter.
     *
     * @return the authentication manager
     */
    public AuthenticationManager getAuthenticationManager() {
        return AuthenticationManager.Factory.get();
    }

    /**
     * Gets sSO tracking.
     *
     * @return the sSO tracking
     */
    public boolean getSSOTracking() {
        return sSOTracking;
    }

    /**
     * Is override unlock boolean.
     *
     * @return the boolean
     */
    public boolean isOverrideUnlock() {
        return overrideUnlock;
    }

    /**
     * This method handles activities that were started for results.
     *
     * @param result the activity result
     */
    @Override
    public void onActivityWithResult(final ActivityResult result) {
        AuthenticationConstants.IonActivityResult ionActivityResult = new AuthenticationConstants.IonActivityResult(result);
        // Reauthenticate after a successful result for request code 203
        if (ionActivityResult.getResultCode() == Activity.RESULT_OK && ionActivityResult.getRequestCode() == AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION) {
            Logger.d(TAG, "OnReauthn");
            onReauthn();
        }
        super.onActivityWithResult(result);
    }

    @Override
    public void onAuthnCreate() {
        // No-op by default
    }

    @Override
    public void onAuthnResume() {
        // No-op by default
    }

    @Override
    public void onAuthnStart() {
        // No-op by default
    }

    /**
     * Marks the application as authenticating, runs the CREATE lifecycle and reads the intent extras.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate, so the application is flagged before any base-class setup
        // runs.
        IonApplication.getInstance().setIsAuthenticatingApplication(true);
        super.onCreate(savedInstanceState);
        // Ensure that an authentication manager has been set before continuing, otherwise it will fail later with NPE.
        if (getAuthenticationManager() == null) {
            throw new IllegalStateException("Authentication manager is null");
        }
        runAuthnLifeCycle(State.CREATE);
        // Extras are read after the CREATE lifecycle, so during CREATE these fields still hold
        // false on a new instance.
        showPinWizard = getIntent().getBooleanExtra(SHOW_PIN_WIZARD_EXTRA, false);
        showBiometricWizard = getIntent().getBooleanExtra(SHOW_BIOMETRIC_WIZARD_EXTRA, false);
        overrideUnlock = getIntent().getBooleanExtra(OVERRIDE_UNLOCK, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideSplash();
    }

    /**
     * On pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cleared on every pause, so the next request checks login again, including inactivity.
        authenticated = false;
        getAuthenticationManager().setCurrentlyCheckingSecurity(false);
    }

    /**
     * Called from {@link #onActivityWithResult} after a successful reauthentication request.
     */
    public void onReauthn() {
        // No-op by default
    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        // Applied before super.onResume, so it is in place when the window becomes visible.
        enableSecureWindow();
        runAuthnLifeCycle(State.RESUME);
        super.onResume();
    }

    /**
     * On start.
     */
    @Override
    public void onStart() {
        // START runs before super.onStart, and RESUME before super.onResume, so the manager acts
        // ahead of the base activity.
        runAuthnLifeCycle(State.START);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        authnStart = false;
    }

    /**
     * On user interaction.
     */
    @Override
    public void onUserInteraction() {
        // Only interaction while logged in is recorded as user activity.
        if (IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN) {
            getAuthenticationManager().setUserActivity(this);
        }
        super.onUserInteraction();
    }
}
