/*
 * Keeps the session's authentication state in a static field, mirrors it into the application
 * object, and reacts to login, logout and periodic server checks. track(true) starts a
 * single-thread scheduler that runs retrieveSessionStatus every STALE_SESSION_PERIOD seconds. Each
 * check maps the server's status onto LOGIN_REQUIRED, LOGGED_IN or PIN_REQUIRED, and re-enforces
 * the state on the current IonAuthnActivity when it changed. onUserLogin and onUserLogout set the
 * state, broadcast an auth intent guarded by a permission, and start or stop
 * SSOActivityTransmitter; logout also stops the polling scheduler. The scheduler field is guarded
 * by the class lock, which the synchronized static methods also hold.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;

import java.net.CookieHandler;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Polls the CernSession status and updates the IonApplication accordingly.
 *
 */
public final class SSOAuthnStateTracker {

    private static final String TAG = SSOAuthnStateTracker.class.getSimpleName();
    /**
     * Null while no polling runs; it is created and cleared only under the class lock, in track
     * and onUserLogout.
     */
    static ScheduledExecutorService scheduler;
    /**
     * Passed to sendBroadcast, so only receivers holding this permission get the login and logout
     * intents.
     */
    static final String INACTIVITY_BROADCAST_PERMISSION = "com.ixravio.ion.INACTIVITY";

    /**
     * Used as both the initial delay and the period of the polling task, which gives two checks a
     * minute.
     */
    private static final int STALE_SESSION_PERIOD = 30; //in seconds
    /**
     * Starts as AUTH_PENDING until a login, a logout or a status check sets it.
     */
    private static AuthnState currentAuthnState = AuthnState.AUTH_PENDING;
    /**
     * Set to true by markSynchCompleted or synchCompleted, for example on every successful status
     * check; nothing in this class sets it back to false.
     */
    private static boolean synchCompleted = false;


    private SSOAuthnStateTracker() {
    }

    public static String getTag() {
        return TAG;
    }

    public static AuthnState getCurrentState() {
        return currentAuthnState;
    }

    /**
     * Writes only the tracker's field; setCurrentAuthnState also writes the application's state.
     */
    public static void setCurrentState(AuthnState newState) {
        currentAuthnState = newState;
    }

    public static void markSynchCompleted() {
        synchCompleted = true;
    }

    public static AuthnState getCurrentAuthnState() {
        return currentAuthnState;
    }

    public static boolean hasSynchCompleted() {
        return synchCompleted;
    }

    public static void refreshSessionStatus() {
        retrieveSessionStatus();
    }

    /**
     * Writes only the application's state and leaves currentAuthnState as it was, then re-enforces
     * that state if the foreground activity is an IonAuthnActivity.
     */
    public static void onStateChangeReceived(boolean isLoggedIn) {
        IonAuthnApplication application = IonAuthnApplication.getInstance();

        if (isLoggedIn) {
            application.setAuthnState(AuthnState.LOGGED_IN);
        } else {
            application.setAuthnState(AuthnState.LOGIN_REQUIRED);
        }

        //Enforce the current state while we're at it
        if (application.getCurrentActivity() instanceof IonAuthnActivity) {
            application.getAuthenticationManager().enforceAuthnState((IonAuthnActivity) application.getCurrentActivity());
        }
    }

    /**
     * Marks the user as logged in, broadcasts the new state and optionally starts the PIN and biometric wizards.
     */
    public static synchronized boolean onUserLogin(boolean canProvisionPin) {
        Logger.d(TAG, "onUserLogin");
        User user = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
        String tenantId = (tenantInfo != null) ? tenantInfo.tenantId : null;

        //no user nor tenant set -> ignore login
        if (user == null || tenantId == null) {
            Logger.d(TAG, "onUserLogin: user (" + user + ") or tenant (" + tenantId + ") not set, ignoring login");
            // Returning here leaves the state unchanged, sends no broadcast, and reports that no
            // wizard started.
            return false;
        }

        IonAuthnApplication application = IonAuthnApplication.getInstance();

        // The field is set before the application so that both agree by the time the broadcast
        // goes out.
        currentAuthnState = AuthnState.LOGGED_IN;
        application.setAuthnState(currentAuthnState);
        // The final true marks this as a login intent; onUserLogout builds the same kind of intent
        // with false.
        Intent authLoginIntent = SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenantId, true);

        // send intent broadcast about the user's new authentication state
        sendLoginStateBroadcast(application, authLoginIntent);

        //Ensure the SSOActivityTransmitter tracker is running
        SSOActivityTransmitter.onUserActivity();

        // The biometric result overwrites the PIN result, so a started PIN wizard followed by a
        // biometric wizard that returns false still yields false.
        boolean wizardStarted = false;
        if (canProvisionPin) {
            //do we have an activity?
            IonActivity activity = (IonActivity) application.getCurrentActivity();
            if (activity != null) {

                //starts the PIN setup if necessary
                IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
                wizardStarted = pinManager.startPinWizard(activity);

                //starts the biometric wizard when supported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext()) &&
                        BiometricUtils.remindForBiometric() && !tenantInfo.isSharedTenant()) {

                    // Reached only on Android P or later, when the device has biometric ability, a
                    // reminder is due, and the tenant is not shared. The wizard is started on
                    // IonActivity.getCurrentIONBaseActivity(), not on the activity used for the
                    // PIN wizard.
                    IonBiometricManager biometricManager = (IonBiometricManager) BiometricManager.Factory.get();
                    wizardStarted = biometricManager.startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                }
            }
        }

        return wizardStarted;
    }

    /**
     * Uses the stored tenant and user; if either is null, the overload only clears the session.
     */
    public static synchronized void onUserLogout() {
        onUserLogout(IonAuthnSessionUtils.getTenant(), IonAuthnSessionUtils.getUser());
    }

    public static synchronized void onUserLogout(ProvisionedTenant tenantInfo, User user) {
        Logger.d(TAG, "onUserLogout");

        IonAuthnApplication application = IonAuthnApplication.getInstance();
        //Invalidate the request queue
        application.invalidateRequestQueue();

        // This and invalidating the request queue happen in both branches, before the tenant and
        // user are checked.
        SSOAuthzManager.finishLoggingOut();

        // In this branch the method sets no state, sends no broadcast and leaves both schedulers
        // running.
        if (tenantInfo == null || user == null) {
            Logger.d(TAG, "onUserLogout: no user logged in!");
            IonSessionUtils.clear(application);
        } else {
            currentAuthnState = AuthnState.LOGIN_REQUIRED;
            application.setAuthnState(currentAuthnState);
            Intent authLoginIntent = SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenantInfo.tenantId, false);
            sendLoginStateBroadcast(application, authLoginIntent);
            // Stop periodic session status retrieval scheduler.
            synchronized (SSOAuthnStateTracker.class) {
                // Same shutdown as track(false), done under the same class lock.
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
            // Stop the user activity scheduler
            SSOActivityTransmitter.stopActivityScheduler();
        }
    }

    /**
     * This manages the task/thread that will poll the session status twice per minute
     *
     * @param keepPolling Indicates if the task running on a thread should keep polling the session status or
     *                    stop polling the session status
     */
    public static void track(boolean keepPolling) {

        // Idempotent both ways: track(true) does nothing while a scheduler exists, and
        // track(false) does nothing when none exists.
        if (keepPolling) {
            synchronized (SSOAuthnStateTracker.class) {
                // If scheduler is already started, we don't need to do it again.
                if (scheduler == null) {
                    // The first check runs after STALE_SESSION_PERIOD seconds, not at once.
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    //Retrieve status every STALE_SESSION_PERIOD seconds
                    scheduler.scheduleAtFixedRate(SSOAuthnStateTracker::refreshSessionStatus, STALE_SESSION_PERIOD, STALE_SESSION_PERIOD, TimeUnit.SECONDS);
                }
            }
        } else {
            // Stop polling the session status
            synchronized (SSOAuthnStateTracker.class) {
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }
    }

    /**
     * Skipped while a logging-out token exists or a logout is in progress.
     */
    private static void retrieveSessionStatus() {
        //Don't retrieve the status if we're already logging out
        //we can get multiple status retrieval requests while the
        //logout is still proceeding otherwise
        if (IonSessionUtils.getLoggingOutToken() == null && !SSOAuthzManager.isLoggingOut()) {
            final IonAuthnApplication application = IonAuthnApplication.getInstance();
            // The returned flag tells whether a user is present after reloading the stored authn
            // response.
            boolean hasUser = IonAuthnSessionUtils.reloadAuthnResponse(application, true);
            // Cookie handling is set up through CernVolley only when no process-wide CookieHandler
            // has been installed yet.
            if (CookieHandler.getDefault() == null) {
                CernVolley.initCookies(application);
            }
            // A check is sent only when there is both a user and a session id; otherwise this run
            // does nothing.
            if (hasUser && IonSecurityRequestHelper.getSessionId() != null) {
                IonSessionHelper.checkSession(null, new SessionCheckHandler() {
                    @Override
                    public void onSuccess(Status status) {
                        // Captured before the switch so the comparison below can tell whether this
                        // check changed anything.
                        AuthnState start = application.getAuthnState();
                        SSOAuthnStateTracker.markSynchCompleted();
                        // A status not named here leaves both the tracker and the application
                        // state untouched.
                        switch (status) {
                            case logged_off:
                            case invalid_session:
                            case terminated_session:
                                // Sets the tracker field and the application state, like the
                                // unlocked and locked cases.
                                SSOAuthnStateTracker.setCurrentState(AuthnState.LOGIN_REQUIRED);
                                application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                                break;

                            // REAUTH_REQUIRED is kept: for example, start REAUTH_REQUIRED with
                            // status unlocked stays REAUTH_REQUIRED.
                            case unlocked:
                                // Make sure REAUTH_REQUIRED does not get ignored
                                if (start != AuthnState.REAUTH_REQUIRED) {
                                    SSOAuthnStateTracker.setCurrentState(AuthnState.LOGGED_IN);
                                    application.setAuthnState(AuthnState.LOGGED_IN);
                                }
                                break;

                            case locked: // locked but not terminated
                                // Only states weaker than REAUTH_REQUIRED and LOGIN_REQUIRED move
                                // to PIN_REQUIRED; for example, LOGGED_IN with status locked
                                // becomes PIN_REQUIRED.
                                if (start != AuthnState.REAUTH_REQUIRED && start != AuthnState.LOGIN_REQUIRED) {
                                    SSOAuthnStateTracker.setCurrentState(AuthnState.PIN_REQUIRED);
                                    application.setAuthnState(AuthnState.PIN_REQUIRED);
                                }
                                break;
                        }

                        Activity currentActivity = application.getCurrentActivity();
                        if (currentActivity instanceof IonAuthnActivity) {
                            // Compares the application's earlier state with the tracker's field.
                            // For example, start LOGIN_REQUIRED with status logged_off leaves both
                            // at LOGIN_REQUIRED, so no enforcement happens.
                            if (start != SSOAuthnStateTracker.getCurrentState()) {
                                application.getAuthenticationManager().enforceAuthnState((IonAuthnActivity) currentActivity);
                            }
                        }
                    }

                    @Override
                    public boolean onFailure() {
                        // A failure only logs and leaves the state unchanged; the scheduled task,
                        // if running, tries again on its next period.
                        Logger.w(TAG, "onFailure() of periodic session status retrieval.");
                        return false;
                    }
                });
            }
        }
    }

    private static void sendLoginStateBroadcast(final Context ctx, final Intent intent) {
        ctx.sendBroadcast(intent, SSOAuthnStateTracker.INACTIVITY_BROADCAST_PERMISSION);
    }

    /**
     * Unlike setCurrentState, this also pushes the new state to the application.
     */
    public static void setCurrentAuthnState(AuthnState authnState) {
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        currentAuthnState = authnState;
        application.setAuthnState(currentAuthnState);
    }

    /**
     * Same effect as markSynchCompleted.
     */
    public static void synchCompleted() {
        synchCompleted = true;
    }

}
