/*
 * Connects the biometric settings and screens to the rest of the app. The two setters pass the
 * user's choices straight to BiometricUtils, and the start methods build intents for the biometric
 * activities. startBiometricWizard reads those same stored preferences to decide whether to launch
 * the create wizard. Both launches go through IonActivity.startActivityWithResult, so the outcome
 * returns to the activity that asked.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;

public class IonBiometricManager implements BiometricManager {
    /**
     * Request code placed in the wizard intent's "REQUEST_CODE" extra; 21 keeps it apart from the
     * PIN wizard's 12 when results come back.
     */
    static final int START_BIOMETRIC_WIZARD = 21;

    private final IonApplication application;
    private static final String TAG = IonBiometricManager.class.getSimpleName();

    public IonBiometricManager(Application application) {
        // The cast throws ClassCastException unless the Application passed in is an
        // IonApplication.
        this.application = (IonApplication) application;
    }

    public Intent biometricCreateWizardIntent() {
        Intent activityIntent = new Intent(application, BiometricCreateWizardActivity.class);
        // With SINGLE_TOP and REORDER_TO_FRONT, a wizard already in the task is brought forward
        // and reused instead of being stacked a second time.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return activityIntent;
    }

    @Override
    public void setRemindForBiometricOnLogin(boolean remindForBiometricOnLogin) {
        BiometricUtils.setRemindForBiometric(remindForBiometricOnLogin);
    }

    /**
     * @param useBiometrics determines the state of user's biometric setting and enables/disables fingerprint authentication
     */
    @Override
    public void setUseBiometrics(boolean useBiometrics) {
        BiometricUtils.setUserBiometricPreference(useBiometrics);
    }

    @Override
    public void startBiometricUnlock(IonActivity activity) {
        Logger.d(TAG, "Starting biometric authentication activity");
        Intent biometricUnlockIntent = new Intent(activity, BiometricAuthenticationActivity.class);
        biometricUnlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityWithResult(biometricUnlockIntent);
    }

    @Override
    public boolean startBiometricWizard(IonActivity fromActivity) {
        boolean isBiometricWizardDisplayed = false;

        // Example: preference false and reminder true launches the wizard and returns true; if
        // biometrics are already on or the reminder was turned off, nothing starts and false is
        // returned.
        if (!BiometricUtils.userBiometricPreference() && BiometricUtils.remindForBiometric()) {
            Logger.d(TAG, "Starting biometric create wizard");
            isBiometricWizardDisplayed = true;
            Intent activityIntent = biometricCreateWizardIntent();
            activityIntent.putExtra("REQUEST_CODE", START_BIOMETRIC_WIZARD);
            fromActivity.startActivityWithResult(activityIntent);
        }

        return isBiometricWizardDisplayed;
    }
}
