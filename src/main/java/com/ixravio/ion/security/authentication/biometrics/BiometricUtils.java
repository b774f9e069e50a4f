package com.ixravio.ion.security.authentication.biometrics;

import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Class that contains helper methods related to biometrics.
 */
public class BiometricUtils {

    /**
     * In memory only, so it resets to false whenever the process restarts.
     */
    private static boolean tooManyAttempts;
    /**
     * Created when the class first loads, so IonApplication must already have an instance by then.
     */
    private static final PreferenceHelper preferenceHelper = new PreferenceHelperImpl(IonApplication.getInstance());


    /**
     * Check if biometrics capabilities exist within the user's session, Android OS and device.
     *
     * @param context the calling activity context
     * @return true if biometric capabilities are permitted, otherwise false
     */
    public static boolean canShowBiometricUnlock(Context context) {
        // All four must hold; && stops at the first false one.
        return deviceHasBiometricAbility(context)
                && userBiometricPreference()
                && hasBiometricsEnrolled(context)
                && !hasTooManyAttempts();
    }

    /**
     * If SSO Unlock is turned off then the user doesn't want to see this prompt.  If the SDK is less than needed
     * or the BiometricManager is not available or the user doesn't have a PIN or it's a shared tenant then
     * we can't show it anyway.
     *
     * @param context the calling activity context
     * @return true if the user has a pin and the Android OS is 28 or higher and can be shown and it's not a shared tenant
     */
    public static boolean deviceHasBiometricAbility(Context context){
        final User user = IonAuthnSessionUtils.getUser();
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // The null checks on user and tenant must stay ahead of hasPin and isSharedTenant;
        // short-circuiting keeps those calls off null references.
        return IonAuthnSessionUtils.shouldShowSSOUnlock()
                && hasSDK()
                && hasHardware(context)
                && user != null
                && user.hasPin()
                && tenant != null
                && !tenant.isSharedTenant();

    }
    /**
     * Checks if there is a biometric currently enrolled or not on this device.
     *
     * @param context the calling activity context
     * @return true if biometric is enrolled to this device, otherwise false
     */
    public static boolean hasBiometricsEnrolled(Context context) {
        int canAuthenticate = BiometricManager.from(context).canAuthenticate();
        // Any status other than these two counts as enrolled, including
        // BIOMETRIC_ERROR_HW_UNAVAILABLE.
        return canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    /**
     * Checks if the device has the right hardware to display biometric prompt.
     *
     * @param context the calling activity context
     * @return true unless the device reports no biometric hardware
     */
    private static boolean hasHardware(Context context){
        int canAuthenticate = BiometricManager.from(context).canAuthenticate();
        return canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }

    /**
     * Checks if the android os is SDK 28 and higher.
     *
     * @return true if the android os version is API 28 or higher, otherwise false
     */
    private static boolean hasSDK(){
        // API level 28 is Android 9.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Checks if the user has too many attempts for fingerprint unlock.
     *
     * @return true if the user has too many attempts, otherwise false
     */
    public static boolean hasTooManyAttempts() {
        return tooManyAttempts;
    }


    public static boolean remindForBiometric() {
        // Requires a current tenant, because getTenant() is dereferenced here without a null
        // check.
        return preferenceHelper.remindForBiometric() && !IonAuthnSessionUtils.getTenant().isSharedTenant();
    }


    public static void setRemindForBiometric(boolean remindForBiometric) {
        preferenceHelper.setRemindForBiometric(remindForBiometric);
    }


    public static void setTooManyAttempts(boolean tooManyAttemptsInput) {
        tooManyAttempts = tooManyAttemptsInput;
    }

    /**
     * Set biometric authentication preference
     *
     * @param value true for biometric authentication to be continued, otherwise false for discontinuance
     */
    public static void setUserBiometricPreference(boolean value) {
        preferenceHelper.setUseBiometrics(value);
    }

    /**
     * Get biometric authentication preference
     *
     * @return true if biometric authentication continuance is on, otherwise false
     */
    public static boolean userBiometricPreference(){
        return preferenceHelper.useBiometrics();
    }
}
