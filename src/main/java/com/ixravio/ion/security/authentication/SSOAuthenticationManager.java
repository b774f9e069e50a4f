/*
 * Runs single sign-on authentication for the app. It maps the application's AuthnState to login,
 * unlock, reauthentication, onboarding or badge screens, and checks the session against the server
 * before trusting a locally stored state. enforceSecurity first validates locally, then queues a
 * session check whose callbacks set the state and call enforceAuthnState again. Logout runs on the
 * main thread through logoutAndClear, which sets a logging-out token, stores the access token and
 * waits for pre-logout hooks. It then goes through completeLogout, the server session delete,
 * clearAndFinishSession and finishSession. Static flags shared across these paths are the cached
 * SSO-session value, the checking-security guard and the user-initiated and deferred-launch logout
 * markers.
 */
package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.PermissionActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Marked for the instrumentation library, whose Gson wrapper is used in finishSession to parse the
 * logout response body.
 */
@Instrumented
public class SSOAuthenticationManager implements AuthenticationManager, IonResponseHandler {
    /**
     * The session paths are relative and are joined to a base URL with encodedPath, so they carry
     * no leading host or scheme.
     */
    private static final String SESSION_LOCK_URL = "api/v2/authn/session/lock";
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/session/unlock";
    private static final String SESSION_URL = "api/v2/authn/session";

    private PinManager pinManager;
    private BiometricManager biometricManager;

    private final PreferenceHelper preferenceHelper;

    private final IonAuthnApplication application;

    /**
     * Cached result of decrypting the stored authn response. Null means it has not been read yet,
     * and clearAndFinishSession resets it to null so the next query decrypts again.
     */
    public static Boolean doesSSOSessionExist = null;
    public enum SSOSessionState {
        enabled,
        disabled,
        unknown
    }

    /**
     * Set by finishSession when no activity is current to show the session-ended screen.
     * enforceAuthnState shows that screen later in the LOGIN_REQUIRED branch and clears the flag.
     */
    private static boolean loggedOutWithoutLaunch = false;
    /**
     * Set when the user asks to log out. It is passed to the session-ended activity so that screen
     * knows the logout was requested, and it is reset once that screen has been started.
     */
    private static boolean userInitiatedLogout = false;

    private static final String TAG = SSOAuthenticationManager.class.getSimpleName();

    /**
     * Guard that stops overlapping enforceSecurity runs while a session check is in flight. The
     * session-check callbacks and setCurrentlyCheckingSecurity clear it.
     */
    private static boolean checkingSecurity = false;

    /**
     * Skipped after a background logout, so a token from a session already ended in the background
     * is not stored again.
     */
    public void storeAccessToken() {
        if (!IonAuthnApplication.backgroundLogoutOccurred) {
            IonAuthnApplication.getInstance().storeAccessTokenAsync();
        }
    }

    /**
     * Because this overload passes isUserUnlock as false, a login screen starts only when the
     * caller is an IonAuthnActivity or SSOLoginActivity.
     */
    @Override
    public void startLogin(IonActivity ionActivity, String message) {
        OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN", "SECURITY", null);
        startLogin(ionActivity, AuthenticationConstants.LOGIN_REQUEST_DEFAULT, message, false, false);
    }

    @Override
    public void userInitiatedLogout(Context context) {
        userInitiatedLogout(context, null);
    }

    /**
     * Passes true for useSessionSetting, so the logout reminder preference decides whether a
     * confirmation dialog comes first.
     */
    public void userInitiatedLogout(Context context, View.OnClickListener extraListener) {
        Logger.d(TAG, "User has selected to log out");
        userInitiatedLogout(context, extraListener, true);
    }

    /**
     * A request code of zero or below is logged and ignored, and no activity starts.
     */
    public void startLogin(IonActivity ionActivity, int requestCode, String message, boolean loggingIn, boolean isUserUnlock) {
        Logger.d(TAG, "startLogin");
        if (requestCode <= 0) {
            Logger.e(TAG, "requestCode invalid " + requestCode);
            return;
        }

        // Any other kind of activity only gets a login screen when the call is an unlock, such as
        // through forceLogin. Otherwise the call does nothing.
        if (isUserUnlock || ionActivity instanceof IonAuthnActivity || ionActivity instanceof SSOLoginActivity) {
            Intent authIntent = new Intent(ionActivity, SSOLoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing SSOLoginActivity forward and drops the
            // activities above it, instead of stacking a second login screen.
            authIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            authIntent.putExtra(SSOLoginActivity.UNLOCKING_EXTRA, loggingIn);
            // The reauthentication request code selects the reauthentication action. Every other
            // valid code uses the authentication action, so the login screen can tell the two
            // flows apart.
            authIntent.setAction(requestCode == AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION ? "com.ixravio.ion.security.REAUTHENTICATION_ACTION" : "com.ixravio.ion.security.AUTHENTICATION_ACTION");
            authIntent.putExtra("REQUEST_CODE", requestCode);
            ionActivity.startActivityWithResult(authIntent);
        }
    }

    /**
     * The static flag is set before any dialog or logout work, so finishSession still passes it on
     * even when logout completes asynchronously.
     */
    public void userInitiatedLogout(Context context, View.OnClickListener extraListener,
                                    boolean useSessionSetting) {
        Logger.d(TAG, "User has selected to log out");
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_INITIATED_LOGOUT", "SECURITY", null);

        userInitiatedLogout = true;

        // With the reminder enabled, confirming in the dialog dismisses it and logs out through
        // the application's authentication manager. extraListener is handed to the dialog as its
        // other action, such as the retry that SSOIonJsonRequest supplies.
        if (useSessionSetting && preferenceHelper.remindForLogout()) {
            SSOLogoutActionDialog.showLogoutAlertDialog(context, (v) -> {
                SSOLogoutActionDialog.dismissLogoutAlertDialog();
                IonAuthnApplication.getInstance().getAuthenticationManager().logout(context);
            }, extraListener);
        } else {
            logout(context);
        }
    }

    /**
     * The application must be an IonAuthnApplication; any other Application type fails the cast
     * with a ClassCastException.
     */
    public SSOAuthenticationManager(final Application application) {
        this.application = (IonAuthnApplication) application;
        preferenceHelper = new PreferenceHelperImpl(application);
    }

    /**
     * The tenant and user are read before IonSessionUtils.clear wipes the session, because
     * finishSession still needs them for the state tracker and the session-ended screen.
     */
    private void clearAndFinishSession(final Context context, final String responseBodyString) {
        Logger.i(TAG, "clearAndFinishSession()");
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();
        IonAuthnSessionUtils.saveLogoutBroadcastInformation();
        IonSessionUtils.clear(IonApplication.getInstance());
        doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();
        // The session cookie is cleared in Volley's store first and the cookies are then copied to
        // the WebView store, so web content sees the session end too.
        CernVolley.clearSessionCookie(IonApplication.getInstance());

        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

        finishSession(context, responseBodyString, tenant, user, userInitiatedLogout);
    }

    /**
     * A client-only logout (serverLogout false) neither deletes the server session nor clears
     * local session data; it only finishes the session. A server logout reaches
     * clearAndFinishSession on a no-content reply, a reply with a body and an error alike.
     */
    private void completeLogout(final Context context, boolean serverLogout) {
        Logger.d(TAG, "completeLogout");

        if (!serverLogout) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            User user = IonAuthnSessionUtils.getUser();
            IonAuthnSessionUtils.saveLogoutBroadcastInformation();
            finishSession(context, null, tenant, user, userInitiatedLogout);
            return;
        }

        // Only a reply with a body passes data on, and finishSession reads that data for a
        // follow-up logout URL.
        deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onNoContent(final CernResponse<String> response) {
                Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
                clearAndFinishSession(context, null);
            }

            @Override
            public void onResponse(final CernResponse<String> response) {
                Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
                clearAndFinishSession(context, response.data);
            }

            @Override
            public void onErrorResponse(final VolleyError e) {
                // The failure event is reported only while an ion activity is current. Logging and
                // local cleanup happen either way.
                if(IonActivity.getCurrentIONBaseActivity() != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_REQUEST_FAILED", "SECURITY", null);
                }

                CernVolley.logVolleyError("error deleting session", e);

                clearAndFinishSession(context, null);
            }
        });
    }

    /**
     * Returns the cached flag unless it is unset or a refresh is asked for. If decryption yields
     * no response, the result is unknown and the cache is left as it was. For example, on the
     * first call with an SSO session stored, it returns enabled, and later calls return enabled
     * without decrypting again.
     */
    public static SSOSessionState doesSSOSessionExist(final Context context , boolean refreshValue) {
        if(doesSSOSessionExist == null || refreshValue) {
            AuthnResponse authnResponse = IonAuthnSessionUtils.decryptAuthnResponse(context);

            if(authnResponse == null) {
                return SSOSessionState.unknown;
            }

            doesSSOSessionExist = authnResponse.getIsSSOSession();
        }

        return doesSSOSessionExist ? SSOSessionState.enabled : SSOSessionState.disabled;
    }

    /**
     * Resets the provisioning workflow and tells the state tracker about the logout before
     * choosing the new state, so trackers see the logout for the old tenant and user.
     */
    private void finishSession(final Context context, final String data, final ProvisionedTenant tenant, final User user, boolean userInitiatedLogout) {
        Logger.d(TAG, "finishSession");

        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        SSOAuthnStateTracker.onUserLogout(tenant, user);

        // Without a tenant, the client certificate is looked up for production and a null region.
        boolean prod = true;
        String region = null;

        if (tenant != null) {
            prod = tenant.prod;
            region = tenant.regionId;
        }

        // The state becomes LOGIN_REQUIRED only when a client certificate exists for that tenant's
        // environment and region. Without one it becomes NO_CERTIFICATE, which later sends the
        // user to onboarding.
        AuthnState authnState = CertUtil.hasClientCert(prod, region) ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;

        application.setAuthnState(authnState);

        // With an activity on screen the session-ended screen starts at once and the
        // user-initiated flag is reset. Otherwise the launch is deferred through
        // loggedOutWithoutLaunch.
        Activity activity = application.getCurrentActivity();
        if (activity != null) {
            IonAuthnHelper.startSSOSessionEndedActivity(context, tenant, userInitiatedLogout);
            SSOAuthenticationManager.userInitiatedLogout = false;
        } else {
            loggedOutWithoutLaunch = true;
        }

        Logger.d(TAG, "finishSession: resetting logging out token");
        // Clearing the token set in logoutAndClear lets a later logout run again instead of being
        // treated as already in progress.
        IonSessionUtils.setLoggingOutToken(null);

        // The current activity is read again after the session-ended screen was started, so the
        // splash and progress dialog are hidden on the activity that is current now.
        activity = application.getCurrentActivity();
        if (activity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) activity;
            ionActivity.hideSplash();
            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
        }

        // A body from the delete-session reply may hold follow_up_url. When it does and an
        // activity is available, SSOLogoutActivity opens that URL with request code 0.
        if (data != null) {
            JsonObject jsonResponseObject =  GsonInstrumentation.fromJson(new Gson(), data, JsonObject.class);

            String followUpUrl = jsonResponseObject.has("follow_up_url") ? jsonResponseObject.get("follow_up_url").getAsString() : null;
            if (followUpUrl != null && activity != null) {
                Intent logoutIntent = new Intent(activity, SSOLogoutActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                logoutIntent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, followUpUrl);
                logoutIntent.putExtra("REQUEST_CODE", 0);
                activity.startActivity(logoutIntent);
            }
        }
    }

    /**
     * Every call is moved onto the main thread before it touches activities, dialogs or the
     * logging-out token, so two calls from different threads are handled one after another.
     */
    private void logoutAndClear(final Context context, final boolean serverLogout) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> logoutAndClear(context, serverLogout));
            return;
        }
        
        IonCommonResponseHandler.clearUnauthorizedState();

        Logger.d(TAG, "logoutAndClear");

        // The splash and progress dialog are shown before the in-progress check, so a repeated
        // logout request still gives visible feedback.
        Activity activity = application.getCurrentActivity();
        if (activity instanceof IonActivity) {
            ((IonActivity) activity).showSplash();
            ((IonActivity) activity).getDialogs().showProgressDialog();
        }

        // A non-null token means a logout is already running, so this call stops here and only one
        // hook run and server delete happen at a time.
        if(IonSessionUtils.getLoggingOutToken() != null) {
            return;
        }

        IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());

        // The access token is stored before the pre-logout hooks run and before the session is
        // deleted.
        storeAccessToken();

        final ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();

        // The listener runs only after the future completes, so get() returns at once. Logout
        // completes only when the hooks return true and were not cancelled. False, cancellation or
        // an exception leaves the session in place, resets the logging-out token and hides the
        // splash and progress dialog.
        future.addListener(() -> {
            Logger.d(TAG, "logout#run() cancelled = " + future.isCancelled() + " done = " + future.isDone()
                    + " future = " + future);
            try {
                Boolean logout = future.get();
                Logger.d(TAG, "logout#run() get = " + logout);
                // Only a true result from hooks that were not cancelled continues to
                // completeLogout.
                if (!future.isCancelled() && logout) {
                    Logger.d(TAG, "future not canceled and returned normally, completing logout");
                    completeLogout(context, serverLogout);
                    return;
                }
            } catch (ExecutionException | InterruptedException | CancellationException e) {
                Logger.e(TAG, "error running logout hooks", e);
                OrionEventReporterFactory.getInstance().reportException(e, null);
            }
            // Reached when the hooks returned false, were cancelled or threw. The logout is
            // abandoned and the token is cleared so that another logout can be started.
            Logger.e(TAG, "canceling logout");
            IonSessionUtils.setLoggingOutToken(null);

            Activity currentActivity = application.getCurrentActivity();
            if (currentActivity instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity) currentActivity;
                ionActivity.hideSplash();
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
            }
        }, new UIExecutor());
    }

    /**
     * SINGLE_TOP reuses the tenant management screen if it is already on top.
     */
    private static void startBadgeScreen(final Context context) {
        Logger.d(TAG, "startBadgeScreen");
        Intent intent = new Intent(context, TenantManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * The check is asynchronous. The result reaches the handler through SessionCheckJsonRequest
     * once the queue delivers the response.
     */
    @Override
    public void checkSession(final IonActivity ionActivity, final SessionCheckHandler handler) {
        IonApplication.getInstance().getQueue()
                .add(new SessionCheckJsonRequest(ionActivity, handler, SESSION_URL));
    }

    /**
     * GET request to the session path. Its reply updates the stored PIN flags and unlock mode,
     * then passes the parsed session status to the handler.
     */
    public static class SessionCheckJsonRequest extends SSOIonJsonRequest {
        private static final int DEAUTHORIZED_STATUS = 419;

        private final SessionCheckHandler handler;

        public SessionCheckJsonRequest(final IonActivity ionActivity, SessionCheckHandler handler, final String path) {
            super(ionActivity, path, "Session check", Request.Method.GET);
            this.handler = handler;
        }

        @Override
        public void deliverResponse(final CernResponse<JsonObject> response) {
            JsonObject jsonObject = null;
            // A missing response or body is treated as no valid session and shows the session
            // reset dialog, whose logout button runs onLogoutClick.
            if (response == null || response.data == null) {
                Logger.w(TAG, "No valid session. Received check session response with no data.  Logging out...");
                if(ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
            } else {
                Logger.d(TAG, "check session response: " + response.data);
                jsonObject = response.data;
                if (jsonObject != null) {
                    // userHasPin is either the string "unknown", which marks the PIN service as
                    // down, or a boolean. Gson parses a string such as "false" with
                    // Boolean.parseBoolean, so anything other than "true" counts as no PIN.
                    if(jsonObject.has("userHasPin")) {
                        if (jsonObject.get("userHasPin").getAsString().equals("unknown")) {
                            IonAuthnSessionUtils.persistPinServiceDown(IonApplication.getInstance(), true);
                            Logger.d(TAG, "session pinServiceDown true");
                        } else {
                            boolean hasPin = jsonObject.get("userHasPin").getAsBoolean();
                            IonAuthnSessionUtils.persistHasPin(IonApplication.getInstance(), hasPin);
                            Logger.d(TAG, "session hasPin = " + hasPin);
                        }
                    }

                    if (handler != null) {
                        // Missing fields default to a null restriction mode and 31 for the
                        // remaining-time value before both are stored together.
                        String unlockPinServiceMode = jsonObject.has("unlockRestrictionMode") ? jsonObject.get("unlockRestrictionMode").getAsString() : null;

                        int session_timer_mins = jsonObject.has("timeRemainingForUnlock") ? jsonObject.get("timeRemainingForUnlock").getAsInt() : 31;

                        IonAuthnSessionUtils.setShouldShowUnlockMode(unlockPinServiceMode, session_timer_mins);

                        // Status must exactly match a SessionCheckHandler.Status constant name, or
                        // valueOf throws IllegalArgumentException; such a status is logged and the
                        // handler is not called. Without a handler neither the unlock mode nor the
                        // status is processed.
                        if(jsonObject.has("status")) {
                            SessionCheckHandler.Status status = null;
                            try {
                                status = SessionCheckHandler.Status.valueOf(jsonObject.get("status").getAsString());
                            } catch (IllegalArgumentException e) {
                                Logger.w(TAG, "Unrecognised session status " + jsonObject.get("status"));
                            }
                            if (status != null) {
                                handler.onSuccess(status);
                            }
                        }
                    }
                }else{
                    Logger.w(TAG, "No valid session. Logging out...");
                    if(ionActivity != null) {
                        ionActivity.getDialogs().showSessionReset(logoutListener);
                    }
                }
            }
        }

        @Override
        public void deliverError(final VolleyError error) {
            Logger.i(TAG, "Failed to check session ...", error);

            // Responses with the deauthorized status skip the session-check handler and go to the
            // common status handler.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == DEAUTHORIZED_STATUS) {
                IonCommonResponseHandler.handleStatus(this, error);
            } else {

                // The handler decides whether the generic error dialog is suppressed. The handler
                // built in enforceSecurity always returns false here.
                boolean suppress = handler.onFailure();

                AuthnState authnState = authenticationManager.getAuthnState();

                // The inherited error dialog appears only when the handler did not suppress it,
                // the user is neither signed out nor missing a certificate, and neither logout
                // path is in progress.
                if (!suppress && authnState != AuthnState.LOGIN_REQUIRED && authnState != AuthnState.NO_CERTIFICATE && !IonSessionUtils.isLoggingOut() && !SSOAuthzManager.isLoggingOut()) {
                    super.deliverError(error);
                }
            }
        }

        /**
         * A retry queues a new session check with the same handler, so its callbacks still run.
         */
        @Override
        public void retry(final IonActivity ionActivity) {
            authenticationManager.checkSession(ionActivity, handler);
        }
    }

    /**
     * Without tenant info no request is sent and deleteListener is never called. With tenant info,
     * the state tracker is told first and the URL is the tenant's region base joined to the
     * session path.
     */
    @Override
    public void deleteSession(final CernResponseListener<CernResponse<String>> deleteListener) {
        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getTenantInfo();
        if (provisionedTenant != null) {
            SSOAuthnStateTracker.track(false);

            String urlBase = IonSecurityRequestHelper.getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId);
            String url = Uri.parse(urlBase).buildUpon().encodedPath(SESSION_URL).build().toString();

            IonSessionHelper.deleteSession(url, deleteListener);
        }
    }


    /**
     * Shared base for session JSON requests. The URL is the application's base URL plus the path
     * plus a kados_device_id query parameter, caching is off, and the error dialogs offer retry
     * and logout.
     */
    public static class SSOIonJsonRequest extends IonJsonRequest<JsonObject> {
        final AuthenticationManager authenticationManager;

        public SSOIonJsonRequest(final IonActivity ionActivity, final String path,
                              final String title, final int method) {
            super(title, method, Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon()
                                    .encodedPath(path)
                                    .appendQueryParameter("kados_device_id", DeviceStorageUtil.getDeviceId())
                                    .build().toString(),
                    null, null, JsonObject.class, IonApplication.getInstance());

            setShouldCache(false);

            // The manager is taken from the factory when the request is built. retry and
            // onLogoutClick use that instance, not the enclosing class.
            authenticationManager = AuthenticationManager.Factory.get();
            logoutListener = (dialog, which) -> onLogoutClick(ionActivity, dialog, which);
            this.ionActivity = ionActivity;
        }

        /**
         * Turns off auto-login before logging out. With the SSO manager, the logout dialog's other
         * action calls retry, so the user can cancel logout and re-send this request.
         */
        void onLogoutClick(final IonActivity ionActivity, final DialogInterface dialogInterface, final int which) {
            IonAuthnHelper.attemptAutoLogin = false;

            if (authenticationManager instanceof SSOAuthenticationManager) {
                ((SSOAuthenticationManager) authenticationManager).userInitiatedLogout(ionActivity, (v) -> retry(ionActivity));
            } else {
                authenticationManager.userInitiatedLogout(ionActivity);
            }
        }

        final DialogInterface.OnClickListener logoutListener;
        final IonActivity ionActivity;

        /**
         * Shows nothing when the activity is gone, finishing or has no dialog controller.
         * Communication errors offer only a retry, while other errors also offer logout.
         */
        private void showError (VolleyError error) {
            if (ionActivity != null  && !ionActivity.isFinishing()) {
                DialogController dialogs = ionActivity.getDialogs();
                if (dialogs != null) {
                    dialogs.hideProgressDialog();
                    DialogInterface.OnClickListener retryListener = (dialog, which) -> retry(ionActivity);

                    if (RequestHelper.isCommunicationError(error)) {
                        dialogs.showCommunicationError(error, retryListener);
                    } else {
                        dialogs.showVolleyErrorWithLogoutOption(error, logoutListener, retryListener);
                    }
                }
            }
        }

        /**
         * Communication and server errors go straight to the dialog. Other errors first go to the
         * common status handler, and the dialog appears only if that handler did not act.
         */
        @Override
        public void deliverError(VolleyError error) {
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) {
                showError(error);
            } else {
                boolean handled = IonCommonResponseHandler.handleStatus(this, error);
                if (!handled) {
                    showError(error);
                }
            }
        }

        /**
         * Subclasses override this to send their own request again. It is reached from the retry
         * listener in showError and from the extra listener passed by onLogoutClick.
         */
        public void retry(final IonActivity ionActivity) {

        }
    }

    /**
     * COMPLETE_LOGIN false and the deprovisioning request code tell the login screen to handle
     * deprovisioning instead of a normal login.
     */
    @Override
    public void deprovisioningLogin(final IonActivity ionActivity) {
        Logger.d(TAG, "deprovisioningLogin");
        Intent intent = new Intent(ionActivity, SSOLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("COMPLETE_LOGIN", false);
        intent.putExtra("REQUEST_CODE", AuthenticationConstants.LOGIN_REQUEST_DEPROVISIONING);
        ionActivity.startActivityWithResult(intent);
    }

    /**
     * Turns the current AuthnState into the next screen or dialog. enforceSecurity and the
     * session-check callbacks call it after they set the state.
     */
    @Override
    public void enforceAuthnState(IonActivity ionActivity) {
        // While logging out, the state is left alone so that no login or unlock screen competes
        // with the logout flow.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceAuthnState: in the process of logging out.");
            return;
        }

        switch (getAuthnState()) {
            case NO_CERTIFICATE:
                Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                IonAuthnHelper.startGettingStarted(ionActivity);
                break;
            case PIN_REQUIRED:
                Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                // Platform activities do not start the unlock flow.
                if (!(ionActivity instanceof IonPlatformActivity)) {
                    startUnlock(ionActivity);
                }
                break;
            case REAUTH_REQUIRED:
                Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                startReauthentication(ionActivity, null);
                break;
            case LOGIN_REQUIRED:
                Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                // A stored authn response while LOGIN_REQUIRED means local session data is still
                // present, so a full server logout runs. finishSession then sets the state and
                // shows the session-ended screen.
                if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                    logoutAndClear(ionActivity, true);
                } else if (loggedOutWithoutLaunch) {
                    loggedOutWithoutLaunch = false;
                    IonAuthnHelper.startSSOSessionEndedActivity(ionActivity, IonAuthnSessionUtils.getTenant(), userInitiatedLogout);
                    userInitiatedLogout = false;
                } else {
                    // With no leftover session, a platform activity closes. The user goes to
                    // onboarding when no tenant is provisioned, or to the badge screen with
                    // auto-login enabled when at least one is.
                    if (ionActivity instanceof IonPlatformActivity) {
                        ionActivity.finish();
                    }
                    List<ProvisionedTenant> provisionedTenants = ProvisionedTenantStore.getAll();
                    if (provisionedTenants.isEmpty()) {
                        IonAuthnHelper.startGettingStarted(ionActivity);
                    } else {
                        IonAuthnHelper.attemptAutoLogin = true;
                        startBadgeScreen(ionActivity);
                    }
                }
                break;
            case LOGGED_IN:
                // Once logged in, a platform activity closes, and the splash and progress dialog
                // are removed.
                if (ionActivity instanceof IonPlatformActivity) {
                    ionActivity.finish();
                }
                if (ionActivity.getDialogs() != null) {
                    ionActivity.hideSplash();
                    ionActivity.getDialogs().hideProgressDialog();
                }

                // The state tracker is told the user is logged in.
                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
                ionActivity.hideSplash();
                break;
            case AUTH_PENDING:
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().showProgressDialog();
                }
                break;
            // Any other state shows the session reset dialog, whose button logs out through
            // onLogoutDialogClick.
            default:
                Logger.d(TAG, "enforceSecurity: AuthnState = default");
                DialogInterface.OnClickListener sessionCanceledListener = SSOAuthenticationManager::onLogoutDialogClick;
                Logger.w(TAG, "No valid session. Logging out...");
                ionActivity.getDialogs().showSessionReset(sessionCanceledListener);
                break;
        }
    }

    /**
     * Turns off auto-login and logs out with the application context, so the logout does not
     * depend on the dialog's activity.
     */
    public static void onLogoutDialogClick(DialogInterface dialog, int which) {
        IonAuthnHelper.attemptAutoLogin = false;
        IonAuthnApplication.getInstance().getAuthenticationManager().logout(IonApplication.getInstance());
    }

    /**
     * Entry point that runs each authentication check. The order of the guards matters: logging
     * out shows the splash, a check in flight stops repeats, and pending permissions or device
     * discovery defer the check without setting the guard.
     */
    @Override
    public void enforceSecurity(IonActivity ionActivity) {
        Logger.d(TAG, "enforceSecurity: Enforcing");
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
            return;
        }
        if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
            return;
        }

        if (!PermissionActivity.checkForPermissionsNearBy(ionActivity).isEmpty() || DeviceStorageUtil.initializationNeeded) {
            Logger.d(TAG, "enforceSecurity: Waiting for permissions or discovery");
            return;
        }

        // Set only after the early returns, so a deferred call does not block the next one.
        checkingSecurity = true;

        // A missing tenant or session id forces LOGIN_REQUIRED before any server call.
        AuthnState state = validateSession();
        application.setAuthnState(state);

        // States that need no server confirmation are enforced at once. All other states show
        // progress and ask the server.
        if (state == AuthnState.NO_CERTIFICATE || state == AuthnState.LOGIN_REQUIRED) {
            enforceAuthnState(ionActivity);
        } else {
            ionActivity.getDialogs().showProgressDialog();
            IonSessionHelper.checkSession(ionActivity, new SessionCheckHandler() {
                @Override
                public boolean onFailure() { //failed for some reason. not 419 unauthorized
                    checkingSecurity = false;

                    // A failed check that was not deauthorized is treated as a locked session
                    // unless login is already required. The user must then unlock instead of
                    // staying logged in.
                    if (application.getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                        application.setAuthnState(AuthnState.PIN_REQUIRED);
                    }
                    //current activity may have changed
                    if(IonActivity.getCurrentIONBaseActivity() != null) {
                        enforceAuthnState(IonActivity.getCurrentIONBaseActivity());
                        if(IonActivity.getCurrentIONBaseActivity().getDialogs() != null) {
                            IonActivity.getCurrentIONBaseActivity().getDialogs().hideProgressDialog();
                        }
                    }else {
                        enforceAuthnState(ionActivity);
                        if(ionActivity.getDialogs() != null){
                            ionActivity.getDialogs().hideProgressDialog();
                        }
                    }
                    //suppress response error if true is returned
                    return false;
                }

                @Override
                public void onSuccess(Status status) {  //received a checkSession response

                    SSOAuthnStateTracker.synchCompleted();

                    checkingSecurity = false;

                    AuthnState prevAuthnState = application.getAuthnState();

                    // A stored REAUTH_REQUIRED is not replaced by unlocked or locked, and a stored
                    // LOGIN_REQUIRED is not replaced by locked. For example, a LOGGED_IN state
                    // with a locked reply becomes PIN_REQUIRED and the unlock flow starts. The
                    // three ended statuses always force login.
                    switch(status) {
                        case unlocked:
                            if(prevAuthnState != AuthnState.REAUTH_REQUIRED) {
                                application.setAuthnState(AuthnState.LOGGED_IN);
                            }
                            break;
                        case locked:
                            if(prevAuthnState != AuthnState.REAUTH_REQUIRED && prevAuthnState != AuthnState.LOGIN_REQUIRED) {
                                application.setAuthnState(AuthnState.PIN_REQUIRED);
                            }
                            break;
                        case terminated_session:
                        case logged_off:
                        case invalid_session:
                            application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                            break;
                    }

                    // Enforcement uses the activity that is current now when there is one, and
                    // falls back to the activity that started the check.
                    if(IonActivity.getCurrentIONBaseActivity() != null) {
                        enforceAuthnState(IonActivity.getCurrentIONBaseActivity());
                        if(IonActivity.getCurrentIONBaseActivity().getDialogs() != null) {
                            IonActivity.getCurrentIONBaseActivity().getDialogs().hideProgressDialog();
                        }
                    }else {
                        enforceAuthnState(ionActivity);
                        if(ionActivity.getDialogs() != null){
                            ionActivity.getDialogs().hideProgressDialog();
                        }
                    }
                }
            });
            // Enforces the state from before the server reply right away. The callbacks enforce
            // again once the server's status is applied.
            enforceAuthnState(ionActivity);
        }
    }

    /**
     * Returns true only when a background logout happened and a stored authn response remains. The
     * server logout then starts, and runAuthnLifeCycle skips its normal checks.
     */
    public boolean evaluateBackgroundLogout(final IonAuthnActivity ionActivity) {
        if (IonAuthnApplication.backgroundLogoutOccurred) {
            Logger.d(TAG, "Due to backgroundLogoutEvent, going straight to enforcing authnstate = " + getAuthnState().name());
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                logoutAndClear(ionActivity, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes true as isUserUnlock, so the login screen starts from any activity type. The event
     * name tells an unlock apart from a fresh login.
     */
    @Override
    public void forceLogin(IonActivity ionActivity, String reason, boolean unlocking) {
        if(unlocking) {
            OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION", "SECURITY", null);
        } else {
            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN", "SECURITY", null);
        }

        startLogin(ionActivity, AuthenticationConstants.LOGIN_REQUEST_DEFAULT, reason, unlocking, true);
    }

    @Override
    public AuthnState getAuthnState() {
        return application.getAuthnState();
    }

    /**
     * Created on first use with the application instance and reused after that.
     */
    @Override
    public BiometricManager getBiometricManager() {
        if (biometricManager == null) {
            biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return biometricManager;
    }

    @Override
    public PinManager getPinManager() {
        if (pinManager == null) {
            pinManager = new IonPinManager(IonApplication.getInstance());
        }
        return pinManager;
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    @Override
    public boolean handleStatus(final int statusCode, final IonActivity ionActivity) {
        return IonCommonResponseHandler.handleStatus(statusCode, ionActivity);
    }

    /**
     * Picks a preferred region URL and gathers the other tenant regions, keyed case-insensitively.
     * If the helper has no preferred URL, the first tenant supplies it. For example, tenants
     * (true, "US1"), (true, "us1") and (false, "eu") give "US1" as preferred and two map entries.
     */
    @Override
    public boolean initializeAuthSession(final IonActivity ionActivity) {
        String preferredRegion = IonSecurityRequestHelper.getRegionUrl();

        List<ProvisionedTenant> provisionedTenants = ProvisionedTenantStore.getAll();

        Map<ProdRegionKey, String> regionMap = new HashMap<>();
        for (ProvisionedTenant tenant : provisionedTenants) {
            boolean prod = tenant.prod;
            String region = tenant.regionId;
            if (preferredRegion == null) {
                preferredRegion = IonSecurityRequestHelper.getRegionUrl(prod, region);
            } else {
                ProdRegionKey regionKey = new ProdRegionKey(prod, region);
                String url = IonSecurityRequestHelper.getRegionUrl(prod, region);
                regionMap.put(regionKey, url);
            }
        }

        // Returns false without trying to join when no preferred region could be found.
        return preferredRegion != null && SSOLoginManager.startJoinAny(ionActivity, preferredRegion, regionMap.values());
    }

    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    /**
     * The tracker's state is adopted only when it is not LOGGED_IN and differs, so the inactivity
     * check can lower the state but never raise it. For example, LOGGED_IN with a tracker state of
     * PIN_REQUIRED becomes PIN_REQUIRED and returns false.
     */
    @Override
    public boolean isLoggedInWithInactivityCheck() {
        AuthnState prevAuthnState = getAuthnState();

        if (prevAuthnState == AuthnState.LOGIN_REQUIRED) {
            return false;
        }

        AuthnState authnState = SSOAuthnStateTracker.getCurrentAuthnState();

        if (authnState != AuthnState.LOGGED_IN && prevAuthnState != authnState) {
            Logger.d(TAG, "checkInactivity:" + prevAuthnState + " timeoutState:" + authnState);
            application.setAuthnState(authnState);
        }

        return isLoggedIn();
    }

    /**
     * The progress dialog appears only for authentication activities. The request is queued either
     * way.
     */
    @Override
    public void lockSession(final IonActivity ionActivity) {
        if(ionActivity instanceof IonAuthnActivity && ionActivity.getDialogs() != null) {
            ionActivity.getDialogs().showProgressDialog();
        }
        IonApplication.getInstance().getQueue().add(new LockSessionJsonRequest(ionActivity));
    }

    /**
     * POST to the lock path. Success sets the application state to PIN_REQUIRED even without an
     * activity, and only with an activity does it update the tracker and start unlock.
     */
    public static class LockSessionJsonRequest extends SSOIonJsonRequest {
        public LockSessionJsonRequest(IonActivity ionActivity) {
            super(ionActivity, SESSION_LOCK_URL, "Lock Session", Request.Method.POST);
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
            if(ionActivity != null) {
                if(ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);
                authenticationManager.startUnlock(ionActivity);
            }
        }

        @Override
        public void retry(final IonActivity ionActivity) {
            authenticationManager.lockSession(ionActivity);
        }
    }

    /**
     * attemptAutoLogin is set once logoutAndClear returns, which is before the asynchronous hooks
     * and server delete have finished.
     */
    @Override
    public void logout(final Context context) {
        Logger.d(TAG, "logout");
        logoutAndClear(context, true);
        IonAuthnHelper.attemptAutoLogin = true;
    }

    /**
     * Uses the client-only path, so the server session is not deleted and local session data is
     * not cleared; only finishSession runs.
     */
    @Override
    public void logoutClientOnly(IonActivity ionActivity) {
        Logger.d(TAG, "logoutClientOnly");
        OrionEventReporterFactory.getInstance().reportEvent("LOGOUT", "SECURITY", null);
        logoutAndClear(ionActivity, false);
    }

    /**
     * Initializes the cookie store, then reports LOGIN_REQUIRED when any client certificate exists
     * and NO_CERTIFICATE when none does.
     */
    @Override
    public AuthnState restoreAuthentication(boolean use_tpm, boolean allow_certificate_resets) {
        CernVolley.initCookies(application);

        return CertUtil.hasAnyClientCerts() ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
    }

    /**
     * Compares AuthnActivity.State by ordinal, so this relies on START coming before RESUME in
     * that enum. Device storage discovery starts from START onward.
     */
    @Override
    public void runAuthnLifeCycle(final IonAuthnActivity ionActivity, final AuthnActivity.State state) {
        if (state.ordinal() >= AuthnActivity.State.START.ordinal()) {
            DeviceStorageUtil.getInstance().initializeDeviceStorageMapFromLocalAndDiscover(ionActivity);
        }
        // A background logout takes over, and no authentication callbacks or security checks run
        // on this pass.
        boolean suppressSessionCheck = evaluateBackgroundLogout(ionActivity);

        if (!suppressSessionCheck) {
            if (ionActivity.isFinishing()) {
                Logger.i(TAG, "runAuthnLifeCycle:isFinishing");
                ionActivity.authenticated = false;
            } else {
                if (getAuthnState() == AuthnState.LOGGED_IN) {
                    ionActivity.authenticated = true;
                    // authnCreate and authnStart make onAuthnCreate and onAuthnStart run once per
                    // activity. The PIN wizard is a one-shot request cleared before it starts.
                    if (!ionActivity.authnCreate) {
                        ionActivity.authnCreate = true;
                        ionActivity.onAuthnCreate();
                    }
                    if (state.ordinal() >= AuthnActivity.State.START.ordinal() && !ionActivity.authnStart) {
                        ionActivity.authnStart = true;
                        if (ionActivity.showPinWizard) {
                            ionActivity.showPinWizard = false;
                            getPinManager().startPinWizard(ionActivity);
                        }
                        // The biometric wizard needs API 28 or higher, device biometric hardware
                        // and the reminder setting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext()) && BiometricUtils.remindForBiometric()) {
                            getBiometricManager().startBiometricWizard(ionActivity);
                        }
                        ionActivity.onAuthnStart();
                    }
                    // Before RESUME, a logged-in activity is still marked unauthenticated, so only
                    // the resume pass counts as authenticated.
                    if (state.ordinal() >= AuthnActivity.State.RESUME.ordinal()) {
                        ionActivity.onAuthnResume();
                    } else {
                        ionActivity.authenticated = false;
                    }
                } else {
                    // Not logged in: platform activities hide the splash, and others keep it over
                    // their content until enforcement decides the next screen.
                    if (ionActivity instanceof IonPlatformActivity) {
                        ionActivity.hideSplash();
                    } else {
                        ionActivity.showSplash();
                    }

                    ionActivity.authenticated = false;
                }
                // From START onward security is enforced. The progress dialog is skipped for
                // platform activities, while discovery runs and when there is no dialog
                // controller.
                if (state.ordinal() >= AuthnActivity.State.START.ordinal()) {
                    if(!(ionActivity instanceof IonPlatformActivity) && !DeviceStorageUtil.isDiscoveryInProgress() && ionActivity.getDialogs() != null) {
                        ionActivity.getDialogs().showProgressDialog();
                    }
                    enforceSecurity(ionActivity);
                }
            }
        }
    }

    @Override
    public void setAuthnTrackerState(AuthnState authnState) {
        SSOAuthnStateTracker.setCurrentAuthnState(authnState);
    }

    @Override
    public void setCurrentlyCheckingSecurity(boolean status) {
        checkingSecurity = status;
    }

    @Override
    public void setUserActivity(final Context context) {
        SSOActivityTransmitter.onUserActivity();
    }

    /**
     * The tracker moves to REAUTH_REQUIRED first, and no second interstitial starts when the
     * caller already is one.
     */
    @Override
    public void startReauthentication(final IonActivity ionActivity, String message) {
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_REAUTHENTICATION", "SECURITY", null);

        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.REAUTH_REQUIRED);

        if (!(ionActivity instanceof SSOLockInterstitialActivity)) {
            Intent reauthIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
            reauthIntent.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
            reauthIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            reauthIntent.putExtra("REQUEST_CODE", AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION);
            ionActivity.startActivityWithResult(reauthIntent);
        }
    }

    /**
     * Only authentication activities unlock. When SSO unlock is allowed, biometrics come first,
     * then a PIN if the user has one and has not exceeded the attempt limit. Otherwise, or when
     * SSO unlock is not allowed, the lock interstitial opens in unlocking mode.
     */
    @Override
    public void startUnlock(final IonActivity ionActivity) {
        if (ionActivity instanceof IonAuthnActivity) {
            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
            PinManager pinManager = PinManager.Factory.get();
            if (IonAuthnSessionUtils.shouldShowSSOUnlock()) {
                BiometricManager biometricManager = BiometricManager.Factory.get();
                if (BiometricUtils.canShowBiometricUnlock(ionActivity) && biometricManager != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION_WITH_BIOMETRICS", "SECURITY", null);
                    biometricManager.startBiometricUnlock(ionActivity);
                    return;
                } else if (pinManager != null && pinManager.currentUserHasPin() && !pinManager.currentUserHasExceededMaxAttempts()) {
                    OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION_WITH_PIN", "SECURITY", null);
                    pinManager.startPinUnlock(ionActivity);
                    return;
                }
            }
            OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION", "SECURITY", null);
            Intent authIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
            authIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
            authIntent.putExtra(SSOLoginActivity.UNLOCKING_EXTRA, true);
            authIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ionActivity.startActivityWithResult(authIntent);
        }
    }

    @Override
    public final void unlockSession(IonActivity ionActivity,
                              CernResponseListener<CernResponse<JSONObject>> unlockListener) {
        // Without a base URL no request is queued and unlockListener is not called.
        if(ionActivity instanceof IonAuthnActivity && ionActivity.getDialogs() != null) {
            ionActivity.getDialogs().showProgressDialog();
        }
        if(IonApplication.getInstance().getBaseUrl() != null) {
            IonApplication.getInstance().getQueue().add(new UnlockSessionJsonRequest(ionActivity, unlockListener));
        }
    }

    /**
     * Unlike SSOIonJsonRequest, error dialogs here use the current ion activity instead of the one
     * the request was built with.
     */
    public static class UnlockSessionJsonRequest extends IonJsonRequest<JSONObject> {

        private final AuthenticationManager authenticationManager;
        private final CernResponseListener<CernResponse<JSONObject>> listener;
        /**
         * Used as the logout option in the error dialog: it turns off auto-login and sends the
         * unlock again from the current activity with the same listener.
         */
        private final DialogInterface.OnClickListener unlockListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                IonAuthnHelper.attemptAutoLogin = false;
                authenticationManager.unlockSession(IonActivity.getCurrentIONBaseActivity(), listener);
            }
        };

        public UnlockSessionJsonRequest(
                final IonActivity ionActivity,
                final CernResponseListener<CernResponse<JSONObject>> listener
        ) {
            super("Unlock Session", Request.Method.POST, Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon()
                            .encodedPath(SESSION_UNLOCK_URL).build().toString(), listener,
                    requestBody(), JSONObject.class, ionActivity);
            setShouldCache(false);
            this.listener = listener;
            authenticationManager =  AuthenticationManager.Factory.get();
        }

        /**
         * The body is "secret=" followed by the stored unlock secret. Without an authn response or
         * secret it is just "secret=". Bytes use the platform default charset.
         */
        private static byte[] requestBody () {
            String body = "secret=";
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            String secret = null;
            if (authnResponse != null) {
                secret = authnResponse.getUnlockSecret();
            }
            if (secret != null) {
                body += secret;
            }
            return body.getBytes();
        }

        /**
         * The error dialog goes to whichever activity is current at error time. Nothing is shown
         * when none is.
         */
        private void showError(VolleyError error) {
            IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
            if(ionActivity == null) {
                return;
            }

            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }

            DialogInterface.OnClickListener retryListener = (dialog, which) -> unlockAfterError(ionActivity, dialog, which);

            DialogController dialogs = ionActivity.getDialogs();

            if (dialogs != null) {
                if (RequestHelper.isCommunicationError(error)) {
                    dialogs.showCommunicationError(error, retryListener);
                } else {
                    dialogs.showVolleyErrorWithLogoutOption(error, unlockListener, retryListener);
                }
            }
        }

        /**
         * Communication and server errors go straight to the dialog. Other errors reach the dialog
         * only when the common status handler did not handle them.
         */
        @Override
        public void deliverError(VolleyError error) {
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) {
                showError(error);
            } else {
                boolean handled = IonCommonResponseHandler.handleStatus(this, error);
                if (!handled) {
                    showError(error);
                }
            }
        }

        /**
         * Retry re-sends the unlock with the activity captured when the error dialog was built.
         */
        void unlockAfterError(final IonActivity ionActivity, DialogInterface dialogInterface, int which) {
            authenticationManager.unlockSession(ionActivity, listener);
        }
    }

    /**
     * Both a tenant and a session id are needed to keep the current state. Missing either one
     * yields LOGIN_REQUIRED.
     */
    public AuthnState validateSession() {
        ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenant();
        if (tenantInfo != null) {
            String sessionId = IonSecurityRequestHelper.getSessionId();
            if (sessionId != null) {
                return getAuthnState();
            }
        }
        return AuthnState.LOGIN_REQUIRED;
    }

    /**
     * Map key for a tenant's environment and region. Region comparison ignores case, so (true,
     * "US1") and (true, "us1") are one key.
     */
    public static class ProdRegionKey {
        private final boolean prod;
        private final String region;

        public ProdRegionKey(final boolean prod, final String region) {
            this.prod = prod;
            this.region = region;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ProdRegionKey)) {
                return false;
            }
            final ProdRegionKey that = (ProdRegionKey) o;
            // Region is compared with equalsIgnoreCase, and prod must match exactly.
            return prod == that.prod && region.equalsIgnoreCase(that.region);
        }

        @Override
        public int hashCode() {
            // Region ids such as "us1" are hashed in lower case, matching the case-insensitive
            // equals; region is never null-checked.
            return ((prod ? 10 : 0) + region.toLowerCase(java.util.Locale.ROOT).hashCode()) * 31;
        }
    }
}
