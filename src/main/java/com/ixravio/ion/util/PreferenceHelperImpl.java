package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Implement a method to edit preferences used by the app. Use of this interface includes:
 * checking if the last version check took place within 24 hours, storing if a reminder should be shown to a
 * user about logging out, and storing if a reminder should be shown for biometrics and pins
 */
public final class PreferenceHelperImpl implements PreferenceHelper
{
    private static final String TAG = PreferenceHelperImpl.class.getSimpleName();

    /**
     * The reminder and biometric keys are the class name, tenant id, username and a suffix, so
     * each flag is kept separately per tenant and user.
     */
    private static final String BIOMETRIC_REMINDER_SUFFIX = ".BIOMETRIC_REMINDER_KEY";
    /**
     * The version check key has no tenant or user in it, so one timestamp serves every user and
     * survives user switches, but not clear().
     */
    private static final String LAST_VERSION_CHECK_KEY = PreferenceHelperImpl.class.getName() + ".LAST_VERSION_CHECK_KEY";
    private static final String LOGOUT_REMINDER_SUFFIX = ".LOGOUT_REMINDER_KEY";
    private static final String PIN_REMINDER_SUFFIX = ".PIN_REMINDER_KEY";
    private static final String HAS_BIOMETRICS_SUFFIX = ".HAS_BIOMETRICS_KEY";

    private final SharedPreferences preferences;

    public PreferenceHelperImpl(final Context context)
    {
        // The app-wide default preferences file is shared with other code, so clear() removes
        // every key in it, not only the keys written here.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // region PreferenceHelper overrides

    @Override
    public void clear()
    {
        // This wipes the whole file, including every user's flags and the last version check;
        // apply() writes to disk asynchronously.
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The check is strict: a check stored at 1,000,000,000 ms and read at 1,086,400,000 ms
     * (exactly 24 hours later) returns false.
     */
    @Override
    public boolean isLastVersionCheckWithin24Hours()
    {
        // -1 marks a check that has never run, so it always reports as stale.
        final long lastVersionCheckTime = this.preferences.getLong(LAST_VERSION_CHECK_KEY, -1);
        if (lastVersionCheckTime == -1)
        {
            return false;
        }

        return lastVersionCheckTime > (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public boolean remindForBiometric()
    {
        // Defaults to true, so the reminder shows until it is turned off for the current tenant
        // and user.
        return this.preferences.getBoolean(PreferenceHelperImpl.getBiometricReminderKey(), true);
    }

    @Override
    public boolean remindForLogout()
    {
        return this.preferences.getBoolean(PreferenceHelperImpl.getLogoutReminderKey(), true);
    }

    @Override
    public boolean remindForPin()
    {
        return this.preferences.getBoolean(PreferenceHelperImpl.getPinReminderKey(), true);
    }

    @Override
    public void setLastVersionCheck()
    {
        this.setLastVersionCheck(System.currentTimeMillis());
    }

    /**
     * Any time is accepted; a time later than now keeps the check reported as recent until 24
     * hours past that time.
     */
    public void setLastVersionCheck(final long time)
    {
        final SharedPreferences.Editor editor = this.preferences.edit();

        editor.putLong(LAST_VERSION_CHECK_KEY, time);
        editor.apply();
    }

    @Override
    public void setRemindForBiometric(final boolean remind)
    {
        final SharedPreferences.Editor editor = this.preferences.edit();

        editor.putBoolean(PreferenceHelperImpl.getBiometricReminderKey(), remind);
        editor.apply();
    }

    @Override
    public void setRemindForLogout(final boolean remind)
    {
        final SharedPreferences.Editor editor = this.preferences.edit();

        editor.putBoolean(PreferenceHelperImpl.getLogoutReminderKey(), remind);
        editor.apply();
    }

    @Override
    public void setRemindForPin(final boolean remind)
    {
        final SharedPreferences.Editor editor = this.preferences.edit();

        editor.putBoolean(PreferenceHelperImpl.getPinReminderKey(), remind);
        editor.apply();
    }

    @Override
    public void setUseBiometrics(final boolean useBiometrics)
    {
        final SharedPreferences.Editor editor = this.preferences.edit();

        editor.putBoolean(PreferenceHelperImpl.getUseBiometricsKey(), useBiometrics);
        editor.apply();
    }

    @Override
    public boolean useBiometrics()
    {
        // Defaults to false, so biometrics stay off until they are enabled for the current tenant
        // and user.
        return this.preferences.getBoolean(PreferenceHelperImpl.getUseBiometricsKey(), false);
    }

    // endregion

    // region Private Methods

    /**
     * Builds the per-tenant, per-user preference key for the biometric reminder flag.
     *
     * @return The key, or null if the tenant or user is not known
     */
    private static String getBiometricReminderKey()
    {
        // The key is rebuilt on every call from the live session, so switching users switches
        // which flag is read or written.
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null)
        {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the biometric flag");
            return null;
        }

        final String tenantId = IonAuthnSessionUtils.getTenantId();
        final String userId = IonAuthnSessionUtils.getUser().getUsername();

        return PreferenceHelperImpl.class.getName() + tenantId + userId + BIOMETRIC_REMINDER_SUFFIX;
    }

    /**
     * Builds the per-tenant, per-user preference key for the logout reminder flag.
     *
     * @return The key, or null if the tenant or user is not known
     */
    private static String getLogoutReminderKey()
    {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null)
        {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the Logout flag");
            return null;
        }

        final String tenantId = IonAuthnSessionUtils.getTenantId();
        final String userId = IonAuthnSessionUtils.getUser().getUsername();

        return PreferenceHelperImpl.class.getName() + tenantId + userId + LOGOUT_REMINDER_SUFFIX;
    }

    /**
     * Builds the per-tenant, per-user preference key for the PIN reminder flag.
     *
     * @return The key, or null if the tenant or user is not known
     */
    private static String getPinReminderKey()
    {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null)
        {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the PinReminder flag");
            return null;
        }

        final String tenantId = IonAuthnSessionUtils.getTenantId();
        final String userId = IonAuthnSessionUtils.getUser().getUsername();

        return PreferenceHelperImpl.class.getName() + tenantId + userId + PIN_REMINDER_SUFFIX;
    }

    /**
     * Builds the per-tenant, per-user preference key for the use-biometrics flag, or returns null
     * if the tenant or user is not known.
     */
    private static String getUseBiometricsKey()
    {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null)
        {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the hasBiometric flag");
            return null;
        }

        final String tenantId = IonAuthnSessionUtils.getTenantId();
        final String userId = IonAuthnSessionUtils.getUser().getUsername();

        return PreferenceHelperImpl.class.getName() + tenantId + userId + HAS_BIOMETRICS_SUFFIX;
    }

    // endregion
}
