/*
 * Tests turning biometric unlock on through its wizard and unlocking a locked session with a
 * simulated biometric match. The user is signed in with PIN 1357 and has an enrolled biometric.
 * Each test sets the stored preference flags first, opens the screen the app starts, and drives
 * the shadow prompt or the buttons. It then checks the preference, the authentication state and
 * the session status reported by the server.
 */
package com.ixravio.ion.security.authentication.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.HomeActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.SessionCheckHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import testsupport.AppDriver;
import testsupport.SignedIn;
import testsupport.WaitUntil;

/**
 * Against the stubs/ server. The device's sensor is Robolectric's shadow BiometricManager
 * (an enrolled biometric) and BiometricPrompt (the user's match); the app's code runs from there.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricScreensTest {

    /**
     * Each test starts signed in with a PIN and an enrolled biometric, with the too-many-attempts
     * flag cleared.
     */
    @Before
    public void signInWithPin() {
        SignedIn.signIn("rpatel", "urn:ixr:user:1004");
        SignedIn.havingPin("1357");
        SignedIn.biometricEnrolled();
        BiometricUtils.setTooManyAttempts(false);
    }

    @Test
    public void wizardTurnsBiometricUnlockOn() {
        // Preference off with the reminder on is the state in which opening a screen offers the
        // wizard.
        BiometricUtils.setUserBiometricPreference(false);
        BiometricUtils.setRemindForBiometric(true);
        // A screen opened while signed in with a PIN offers the wizard.
        Robolectric.buildActivity(HomeActivity.class).setup();
        BiometricCreateWizardActivity wizard = AppDriver.open(BiometricCreateWizardActivity.class).get();
        Button turnOn = wizard.findViewById(R.id.removeFingerprintButton);
        assertEquals(wizard.getString(R.string.biometric_create_button), turnOn.getText().toString());

        turnOn.performClick();
        // Confirming the success dialog finishes the wizard and leaves the preference on, so
        // biometric unlock can be offered.
        SignedIn.press(wizard.getString(R.string.biometric_success_message), DialogInterface.BUTTON_POSITIVE);
        assertTrue(wizard.isFinishing());
        assertTrue(BiometricUtils.userBiometricPreference());
        assertTrue(BiometricUtils.canShowBiometricUnlock(wizard));
    }

    @Test
    public void biometricUnlockPostsUnlockSecret() {
        BiometricUtils.setUserBiometricPreference(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With the preference on, locking leads to the biometric screen rather than the PIN pad.
        IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(home);

        BiometricAuthenticationActivity prompt = AppDriver.open(BiometricAuthenticationActivity.class).get();
        // The prompt appears only after the screen has started its work, so the test waits for it
        // before simulating a match.
        WaitUntil.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        WaitUntil.until(prompt::isFinishing);
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        // The server unlocks only with the session's unlock secret.
        assertEquals(SessionCheckHandler.Status.unlocked, SignedIn.sessionStatus(home));
    }
}
