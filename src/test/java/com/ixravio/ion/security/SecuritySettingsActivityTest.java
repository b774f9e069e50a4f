package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import testsupport.SignedIn;

/** J13: the security settings of the signed-in user (stubs/ server; shadow biometric sensor). */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsActivityTest {

    @Test
    public void showsPinAndBiometricRowsOfSignedInUser() {
        SignedIn.signIn("rpatel", "urn:ixr:user:1004");
        assertEquals(204, SignedIn.pin("create", "1357"));
        IonAuthnSessionUtils.persistHasPin(RuntimeEnvironment.getApplication(), true);
        ShadowBiometricManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(true);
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

        biometrics.performClick();
        assertFalse(BiometricUtils.userBiometricPreference());
    }
}
