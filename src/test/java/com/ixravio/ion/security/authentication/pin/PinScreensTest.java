/*
 * Tests the PIN screens of a user signed in before each test with the biometric preference off.
 * The screens create a PIN from the wizard or settings, refuse an obvious PIN, change the PIN,
 * unlock with it, count failed attempts and remove it. The helpers type digits into the pad's
 * field. They then either wait for the pad to clear or advance the looper briefly so the pad can
 * ask for confirmation. Outcomes are checked on the screen, on the session user, and at the server
 * through SignedIn.pin, where 204 means the PIN validates and 404 that it does not.
 */
package com.ixravio.ion.security.authentication.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.security.HomeActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import testsupport.AppDriver;
import testsupport.SignedIn;
import testsupport.WaitUntil;

/** Creating, changing, unlocking with and removing the PIN, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {

    @Before
    public void signIn() {
        SignedIn.signIn("rpatel", "urn:ixr:user:1004");
        // Each test starts with the biometric preference off; the removal tests turn it on
        // themselves to check what removal does to it.
        BiometricUtils.setUserBiometricPreference(false);
    }

    private static String text(int id) {
        // Reads an app string so assertions compare against the app's own text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the digits into the PIN pad one by one, as the keyboard does. */
    private static void type(Activity pad, String pin) {
        EditText field = pad.findViewById(R.id.pin_entry_field);
        for (char digit : pin.toCharArray()) {
            // Appends one digit at a time, so the field changes once per digit as with key presses
            // and the pad can react at each length.
            field.append(String.valueOf(digit));
        }
    }

    /** Types the digits and waits until the pad has cleared them for the next entry. */
    private static void enter(Activity pad, String pin) {
        type(pad, pin);
        // An empty field shows the pad has taken the whole PIN and reset for the next entry or a
        // retry.
        WaitUntil.until(() -> ((EditText) pad.findViewById(R.id.pin_entry_field)).length() == 0);
    }

    /** Types a first PIN entry and lets the pad ask to confirm it. */
    private static void enterFirst(Activity pad, String pin) {
        type(pad, pin);
        // Advances the main looper by 800 ms so that work the pad posts after a first entry has
        // run and the confirm step is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    @Test
    public void wizardAtSignInCreatesPin() {
        // Opened directly, as at sign-in; the expected message is formatted with the tenant name
        // Mercy General.
        PinCreateWizardActivity wizard = AppDriver.open(PinCreateWizardActivity.class).get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pin_setup_create_pin_message, "Mercy General"),
                ((TextView) wizard.findViewById(R.id.PinMessageTextArea)).getText().toString());
        wizard.findViewById(R.id.pin_continue_button).performClick();

        PinEntryActivity pad = AppDriver.open(PinEntryActivity.class).get();
        enterFirst(pad, "1357");
        // Confirming 1358 after 1357 is a mismatch, so the error shows and the next step starts
        // again from a first entry.
        enter(pad, "1358");
        TextView error = pad.findViewById(R.id.pin_error_message_area);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(text(R.string.pin_does_not_match), error.getText().toString());

        enterFirst(pad, "1357");
        // The matching confirmation is not waited on for a cleared field, since success shows a
        // dialog instead.
        type(pad, "1357");
        SignedIn.press(text(R.string.pin_success_message), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(pad.isFinishing());
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
        // 204 from the server's validate call shows 1357 was stored there, not only on the device.
        assertEquals(204, SignedIn.pin("validate", "1357"));
    }

    @Test
    public void obviousPinIsRefused() {
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_create_pin).performClick();

        PinEntryActivity pad = AppDriver.open(PinEntryActivity.class).get();
        // 1234 is refused after confirmation, so the pad stays open and the server holds no PIN,
        // as the 404 shows.
        enterFirst(pad, "1234");
        type(pad, "1234");
        SignedIn.press(text(R.string.pin_obvious_pin_message), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(pad.isFinishing());
        assertFalse(IonAuthnSessionUtils.getUser().hasPin());
        assertEquals(404, SignedIn.pin("validate", "1234"));
    }

    @Test
    public void changesPinFromSecuritySettings() {
        SignedIn.havingPin("1357");
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_change_pin).performClick();

        PinEntryActivity pad = AppDriver.open(PinEntryActivity.class).get();
        // The current PIN 1357 comes first; once it is accepted the pad switches to the create
        // flow for the new PIN.
        enter(pad, "1357");
        assertEquals(PinEntryFragment.PinFlowType.PinCreate, PinEntryActivity.getPinFlowType());
        enterFirst(pad, "2468");
        type(pad, "2468");
        SignedIn.press(text(R.string.pin_success_change_message), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(pad.isFinishing());
        assertEquals(204, SignedIn.pin("validate", "2468"));
    }

    @Test
    public void unlocksLockedSessionWithPin() {
        SignedIn.havingPin("1357");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(home);

        PinUnlockActivity unlock = AppDriver.open(PinUnlockActivity.class).get();
        // A wrong PIN shows the error and keeps the unlock screen open.
        enter(unlock, "2468");
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.pin_error_message_area).getVisibility());
        assertFalse(unlock.isFinishing());
        type(unlock, "1357");
        WaitUntil.until(unlock::isFinishing);
        // The server itself reports the session unlocked after the right PIN.
        assertEquals(SessionCheckHandler.Status.unlocked, SignedIn.sessionStatus(home));
    }

    @Test
    public void tooManyWrongPinsSendsUserToSignIn() {
        SignedIn.havingPin("1357");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(home);

        PinUnlockActivity unlock = AppDriver.open(PinUnlockActivity.class).get();
        // The server allows five tries (stubs/data.json, pin.maxAttempts).
        for (int i = 0; i < 4; i++) {
            // Four wrong entries each clear the field; the fifth, typed below without waiting,
            // reaches the limit and shows the maximum-attempts dialog.
            enter(unlock, "2468");
        }
        type(unlock, "2468");
        SignedIn.press(text(R.string.pin_maximum_attempts_exceeded), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(IonAuthnSessionUtils.getUser().hasExceededMaxAttempts());
        // After the limit the interstitial starts with the reauthentication action, so the user
        // must sign in again rather than retry the PIN.
        assertEquals("com.ixravio.ion.security.REAUTHENTICATION_ACTION", AppDriver.open(SSOLockInterstitialActivity.class).get().getIntent().getAction());
    }

    @Test
    public void removesPinFromSecuritySettings() {
        SignedIn.havingPin("1357");
        // Turned on so the test can check that removing the PIN also turns biometric unlock off.
        BiometricUtils.setUserBiometricPreference(true);
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_remove_pin).performClick();

        PinRemoveWizardActivity wizard = AppDriver.open(PinRemoveWizardActivity.class).get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pin_setup_remove_pin_message, "Mercy General"),
                ((TextView) wizard.findViewById(R.id.pin_message_text_area)).getText().toString());
        wizard.findViewById(R.id.pin_remove_button).performClick();
        SignedIn.press(text(R.string.pin_remove_message), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(wizard.isFinishing());
        assertFalse(IonAuthnSessionUtils.getUser().hasPin());
        assertFalse(BiometricUtils.userBiometricPreference());
        assertEquals(404, SignedIn.pin("validate", "1357"));
    }

    @Test
    public void failedPinRemovalSaysSoAndKeepsThePin() {
        SignedIn.havingPin("1357");
        // Turned on so the test can check that a failed removal leaves it unchanged.
        BiometricUtils.setUserBiometricPreference(true);
        PinRemoveWizardActivity wizard = Robolectric.buildActivity(PinRemoveWizardActivity.class).setup().get();
        // The server can't be reached: nothing listens on port 1.
        ReflectionHelpers.setField(IonAuthnApplication.getInstance(), "customBaseUrl", "http://127.0.0.1:1/");
        wizard.findViewById(R.id.pin_remove_button).performClick();
        // The expected dialog title is the server error string formatted with the app's name.
        String failed = wizard.getString(com.ixravio.cameracapture.production.R.string.server_error_message, AppUtils.getAppName(wizard));
        WaitUntil.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && failed.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the negative button's queued work so the wizard's finish is visible to the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
        assertTrue(BiometricUtils.userBiometricPreference());
    }
}
