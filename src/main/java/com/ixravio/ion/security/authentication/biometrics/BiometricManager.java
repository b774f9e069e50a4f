package com.ixravio.ion.security.authentication.biometrics;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Starts the biometric screens and keeps the user's biometric choices.
 */
public interface BiometricManager {

    void setRemindForBiometricOnLogin(boolean remindForBiometricOnLogin);

    void setUseBiometrics(boolean useBiometrics);

    void startBiometricUnlock(IonActivity activity);

    boolean startBiometricWizard(IonActivity fromActivity);

    /**
     * Hands out the biometric manager of the application's authentication manager.
     */
    final class Factory {
        private Factory() {
        }

        public static BiometricManager get() {
            return AuthenticationManager.Factory.get().getBiometricManager();
        }
    }
}
