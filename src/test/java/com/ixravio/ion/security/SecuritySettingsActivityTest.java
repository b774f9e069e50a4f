/*
 * Tests the security settings screen of a user signed in through the SignedIn helpers. One test
 * checks which PIN rows and which biometric switch state appear for a user with a PIN and an
 * enrolled biometric, and that tapping the switch turns the stored preference off. The other
 * checks that the home page's security-settings message starts the screen.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppDriver;
import testsupport.SignedIn;

/** The security settings of the signed-in user, opened from the home page (stubs/ server; shadow biometric sensor). */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsActivityTest {

    @Test
    public void showsPinAndBiometricRowsOfSignedInUser() {
        SignedIn.signIn("rpatel", "urn:ixr:user:1004");
        SignedIn.havingPin("1357");
        SignedIn.biometricEnrolled();
        // With the preference on, the switch is expected to open checked and enabled.
        BiometricUtils.setUserBiometricPreference(true);

        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        // A user with a PIN may change or remove it; creating one is not offered.
        assertNotNull(settings.findViewById(R.id.btn_change_pin));
        assertNotNull(settings.findViewById(R.id.btn_remove_pin));
        assertNull(settings.findViewById(R.id.btn_create_pin));
        assertNull(settings.findViewById(R.id.btn_pin_service_unavailable));
        SwitchCompat biometrics = settings.findViewById(R.id.biometric_unlock_switch);
        assertTrue(biometrics.isEnabled());
        assertTrue(biometrics.isChecked());

        // Clicking the checked switch turns it off, and the stored preference read next must
        // follow.
        biometrics.performClick();
        assertFalse(BiometricUtils.userBiometricPreference());
    }

    @Test
    public void homePageMessageOpensSecuritySettings() {
        SignedIn.signIn("jdoe", "urn:ixr:user:1001");
        // The cast assumes a signed-in launch lands on the home screen.
        HomeActivity home = (HomeActivity) AppDriver.launch().current();
        // The home page's security settings button.
        SignedIn.pageSends(home, "{\"messageType\":\"AuthenticationShowSecuritySettings\"}");
        AppDriver.started(SecuritySettingsActivity.class);
    }
}
