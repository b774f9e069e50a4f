/*
 * Declares the stored user preferences: reminder flags for biometrics, logout and PIN, a
 * biometrics opt-in, and a version check stamp that setLastVersionCheck records and
 * isLastVersionCheckWithin24Hours tests.
 */
package com.ixravio.ion.util;

/**
 * The app's stored reminders and version check time.
 */
public interface PreferenceHelper {

    void clear();

    boolean isLastVersionCheckWithin24Hours();

    boolean remindForBiometric();

    boolean remindForLogout();

    boolean remindForPin();

    void setLastVersionCheck();

    void setRemindForBiometric(boolean remind);

    void setRemindForLogout(boolean remind);

    void setRemindForPin(boolean remind);

    void setUseBiometrics(boolean useBiometrics);

    boolean useBiometrics();
}
