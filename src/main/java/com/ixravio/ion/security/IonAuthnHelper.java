package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static helpers for authentication: pre login/logout hooks, launching the main activity,
 * emergency bypass detection and starting authentication related screens.
 */
public final class IonAuthnHelper {
    private static final String TAG = "IonAuthnHelper";

    /**
     * Timeout for asynchronous pre login/logout hooks.
     */
    private static final int AUTHN_HOOK_TIMEOUT = 90000;

    /**
     * Intent used to detect whether emergency bypass is enabled for a given app.
     */
    private static final String ACTION_UNLOCK_BYPASS =
            "com.ixravio.ion.security." + "UNLOCK_BYPASS_ACTION";

    /**
     * Callbacks with a boolean result to determine whether the process should abort or not.
     * If any of them return false, the process will be aborted.
     */
    private static CallableChain PRE_LOGIN_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);
    private static final CallableChain PRE_LOGOUT_HOOKS =
            new CallableChain(AUTHN_HOOK_TIMEOUT);

    public static boolean attemptAutoLogin = true;

    private IonAuthnHelper() {
    }

    /**
     * Launches the app's launch activity in a new, cleared task.
     */
    public static void launchMainActivity(Context context) {
        launchMainActivity(context, false);
    }

    /**
     * Launches the app's launch activity in a new, cleared task.
     * @param showPinWizard indicates the activity should show the pin wizard
     */
    public static void launchMainActivity(Context context, boolean showPinWizard) {
        // A null context is ignored silently and nothing is launched.
        if (context == null) {
            return;
        }

        Intent intent = context.getPackageManager().
                getLaunchIntentForPackage(context.getPackageName());

        // this should never happen unless the main app does not have a Launch category intent
        // filter, but handle it just in case
        if (intent == null) {
            // The fallback has no package, so it resolves to a home screen activity rather than to
            // this app.
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
        }

        // NEW_TASK lets a non-activity context start the intent. Combined with CLEAR_TASK, it
        // discards the existing task so Back cannot return to earlier screens.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (showPinWizard) {
            // The extra is added only when true, so a reader has to treat its absence as false.
            intent.putExtra("SHOW_PIN_WIZARD", true);
        }
        context.startActivity(intent);
    }

    /**
     * Register the provided callable to the list of pre login hooks. When the system is
     * performing the login process, {@link #executePreLoginHooks()} should be called.
     * To ensure correct behaviour, all registered tasks are expected to return quickly to
     * keep the system responsive.
     * @param callable the pre login task.
     */
    public static void registerPreLoginHook(Callable<Boolean> callable) {
        PRE_LOGIN_HOOKS.add(callable);
    }

    /**
     * Unregister the provided callable from the list of pre login hooks.
     * @param callable the pre login task.
     */
    public static void unRegisterPreLoginHook(Callable<Boolean> callable) {
        PRE_LOGIN_HOOKS.remove(callable);
    }

    /**
     * Register the provided callable to the list of pre logout hooks. When the system is
     * performing the logout process, {@link #executePreLogoutHooks()} should be called.
     * To ensure correct behaviour, all registered tasks are expected to return quickly to
     * keep the system responsive.
     * @param callable the pre logout task.
     */
    public static void registerPreLogoutHook(Callable<Boolean> callable) {
        PRE_LOGOUT_HOOKS.add(callable);
    }

    /**
     * Unregister the provided callable from the list of pre logout hooks.
     * @param callable the pre logout task.
     */
    public static void unRegisterPreLogoutHook(Callable<Boolean> callable) {
        PRE_LOGOUT_HOOKS.remove(callable);
    }

    /**
     * Run all the registered pre login tasks as one single future.
     * @return the tasks aggregated as a single future that returns true if the login process
     * could continue or false if it must be aborted.
     */
    public static ListenableFuture<Boolean> executePreLoginHooks() {
        // All registered hooks run behind one future, and any false result aborts the login. Each
        // chain is built with AUTHN_HOOK_TIMEOUT.
        return PRE_LOGIN_HOOKS.executeChain();
    }

    /**
     * Run all the registered pre logout tasks as one single future.
     * @return the tasks aggregated as a single future that returns true if the logout process
     * could continue or false if it must be aborted.
     */
    public static ListenableFuture<Boolean> executePreLogoutHooks() {
        // Logout uses executePropagatingChain, while login uses executeChain. The two chains are
        // not interchangeable.
        return PRE_LOGOUT_HOOKS.executePropagatingChain();
    }

    /**
     * Notifies the SSO authentication state tracker of a user login.
     *
     * @param canProvisionPin whether the tracker may start the PIN and biometric wizards
     * @return the result reported by the tracker
     */
    public static boolean setLoggedIn(boolean canProvisionPin) {
        Logger.d(TAG, "setLoggedIn");
        // The tracker's result is returned unchanged, and nothing else is updated here.
        return SSOAuthnStateTracker.onUserLogin(canProvisionPin);
    }

    /**
     * Evaluates the current authentication state on the provided application.
     *
     * @param application the app to target
     * @deprecated Should just use {@link IonAuthnApplication#restoreAuthentication(boolean, boolean)}
     * instead.
     */
    @Deprecated
    public static void evaluateAuthentication(IonAuthnApplication application) {
        application.setAuthnState(application.restoreAuthentication(false, true));
    }

    /**
     * Determine if emergency bypass is allowed for the current authn implementation
     * @param context Context that methods can be called on
     * @return a boolean indicating whether emergency bypass is allowed
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static boolean isUnlockEmergencyBypassEnabled(Context context) {
        List<ResolveInfo> receiverList = context.getPackageManager().
                queryBroadcastReceivers(createUnlockEmergencyBypassIntent(context), 0);
        // Bypass is enabled only when a receiver for the action resolves. Because the intent is
        // limited to this package, receivers declared by other apps never count.
        return !receiverList.isEmpty();
    }

    /**
     * Creates an intent used for checking if emergency bypass is allowed
     * @param context Context that methods can be called on
     * @return the intent for the emergency bypass
     */
    public static Intent createUnlockEmergencyBypassIntent(Context context) {
        Intent intent = new Intent(ACTION_UNLOCK_BYPASS);
        // Limiting the intent to this package keeps the check and any later broadcast of this
        // intent within the app.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Helper method to restart the given activity from its launching intent in a new, cleared
     * task, or to launch the main activity if there is no activity or intent.
     * @param context Context that methods can be called on
     * @param activity the activity to restart
     */
    public static void restartLaunchedActivity(Context context,
                                               IonActivity activity) {
        Logger.d(TAG, "restartLaunchedActivity");
        if (activity != null) {
            Intent caller = activity.getIntent();

            // The activity is only finished here on versions before Android P
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // On Android P and later, the old activity is not finished here. The cleared task
                // started below is relied on to remove it.
                activity.finish();
            }

            if (caller != null) {
                // These flags are added to the activity's own intent object, not to a copy, before
                // it is restarted in a fresh task.
                caller.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(caller);
            } else {
                // With no launching intent, a restart falls back to the app's launch activity,
                // just as it does for a null activity.
                launchMainActivity(context);
            }
        } else {
            launchMainActivity(context);
        }
    }

    /**
     * Helper method to start the gettingStarted flow.
     *
     * @param activity - the activity to navigate from.
     */
    public static void startGettingStarted(IonActivity activity) {
        Intent intent = new Intent(activity, GettingStartedActivity.class);
        intent.putExtra("REQUEST_CODE", GettingStartedActivity.SHOW_GETTING_STARTED);
        activity.startActivityWithResult(intent);
    }

    /**
     * Helper method to start SSO Session Ended Activity.
     *
     * @param context the context to call this method on.
     */
    public static void startSSOSessionEndedActivity(Context context,
                                                    ProvisionedTenant tenant,
                                                    boolean wasUserInitiated) {
        if (context == null) {
            // Log this but continue with the application context
            Logger.e(TAG, "context is null");
            // The application context is used when context is null. The NEW_TASK flag set below is
            // what lets a non-activity context start the screen.
            context = IonApplication.getInstance().getApplicationContext();
        }

        Logger.d(TAG, "startSSOSessionEndedActivity");
        Intent intent = new Intent(context, SSOSessionEndActivity.class);
        // setFlags replaces any existing flags, so the session-ended screen always starts in a
        // new, cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("USER_INITIATED_EXTRA", wasUserInitiated);
        // The tenant extra is left out when there is no tenant or no display value, so the screen
        // has to handle its absence.
        if (tenant != null && tenant.tenantDisplay != null) {
            intent.putExtra("LAST_TENANT_EXTRA",
                    tenant.tenantDisplay);
        }
        context.startActivity(intent);
    }
}
