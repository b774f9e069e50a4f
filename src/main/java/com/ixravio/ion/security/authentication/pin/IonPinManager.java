/*
 * Implements PinManager by reading the session user's PIN state, storing the PIN reminder
 * preference, and starting the PIN activities. Before a PinEntryActivity or PinUnlockActivity is
 * started, the flow type is written to the static PinEntryFragment.flowType so that the screen
 * opens in the right mode. That field is shared by every flow, so it must be set before each
 * launch. Unlock and the wizard are started through startActivityWithResult, so their outcome
 * returns to the caller. Change, create and delete use plain startActivity.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

public class IonPinManager implements PinManager {
    /**
     * Request code placed in the wizard intent's "REQUEST_CODE" extra; PinCreateWizardActivity
     * returns the same intent with its result.
     */
    public static final int START_PIN_WIZARD = 12;

    private final IonApplication application;
    private final PreferenceHelper preferenceHelper;
    private static final String TAG = IonPinManager.class.getSimpleName();

    public IonPinManager(Application application) {
        this.application = (IonApplication) application;
        // The helper holds the remind-for-PIN flag that setRemindForPinOnLogin writes and
        // startPinWizard reads.
        this.preferenceHelper = new PreferenceHelperImpl(application);
    }

    @Override
    public boolean currentUserHasExceededMaxAttempts() {
        User user = IonAuthnSessionUtils.getUser();
        // With no session user, the method reports false instead of failing.
        return user != null && user.hasExceededMaxAttempts();
    }

    @Override
    public boolean currentUserHasPin() {
        User user = IonAuthnSessionUtils.getUser();
        // With no session user, the method reports false, so callers treat the user as having no
        // PIN.
        return user != null && user.hasPin();
    }

    @Override
    public void setRemindForPinOnLogin(boolean remindForPinOnLogin) {
        preferenceHelper.setRemindForPin(remindForPinOnLogin);
    }

    @Override
    public void startChangePin(IonActivity activity) {
        Logger.d(TAG, "changePin");
        // The flow type must be set before the activity starts, because PinEntryActivity reads it
        // in onCreate to decide whether to show the up button.
        PinEntryActivity.setPinFlowType(PinEntryFragment.PinFlowType.PinChange);
        activity.startActivity(new Intent(activity, PinEntryActivity.class));
    }

    @Override
    public void startCreatePin(IonActivity activity) {
        Logger.d(TAG, "createPin");
        PinEntryActivity.setPinFlowType(PinEntryFragment.PinFlowType.PinCreate);
        Intent activityIntent = new Intent(activity, PinEntryActivity.class);
        // Reuses a PinEntryActivity already in the task and brings it forward, rather than opening
        // a second PIN pad.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(activityIntent);
    }

    @Override
    public void startDeletePin(IonActivity activity) {
        Logger.d(TAG, "removePin");
        activity.startActivity(new Intent(activity, PinRemoveWizardActivity.class));
    }

    /**
     * Used to start the PinUnlock activity.
     */
    @Override
    public void startPinUnlock(IonActivity activity) {
        Logger.d(TAG, "startPinUnlock");
        Intent unlockIntent = new Intent(activity, PinUnlockActivity.class);
        // Sets the unlock mode before launch; PinUnlockActivity.onCreate writes the same value
        // again once it has checked that a user and a tenant exist.
        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinUnlock);
        unlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityWithResult(unlockIntent);
    }

    /**
     * Starts the PIN wizard if necessary. PIN wizard is only triggered if SSO unlock should be shown, the user has not set a PIN and the PIN reminder preference is enabled.
     *
     * @return true, if the PIN wizard was triggered and should be presented, otherwise false
     */
    @Override
    public boolean startPinWizard(IonActivity activity) {
        boolean isPinWizardDisplayed = false;
        // The && conditions short-circuit, so the authn response and the reminder preference are
        // read only when SSO unlock should be shown. Example: no PIN and reminder on starts the
        // wizard; an existing PIN or a disabled reminder returns false.
        if (IonAuthnSessionUtils.shouldShowSSOUnlock() && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin() && this.preferenceHelper.remindForPin()) {
            Logger.d(TAG, "showPinWizard");
            isPinWizardDisplayed = true;
            // The intent is built on the application context but started through the calling
            // activity, so the result goes back to that activity.
            Intent activityIntent = new Intent(application, PinCreateWizardActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityIntent.putExtra("REQUEST_CODE", START_PIN_WIZARD);
            activity.startActivityWithResult(activityIntent);
        }
        return isPinWizardDisplayed;
    }
}
