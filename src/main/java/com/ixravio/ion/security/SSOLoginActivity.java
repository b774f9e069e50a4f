/*
 * Drives an SSO login or app unlock and returns the outcome to the caller as an activity result.
 * onCreate reads the launch extras once, and each onResume branches on the current intent: no
 * intent, a FINISH_ACTION carrying the SSO code, or anything else, which restarts the login page
 * through SSOLoginManager.startLogin. A received code goes to SSOLoginManager.completeLogin with
 * an SSOResponseListenerImpl, which stores the session, updates or removes provisioning data and
 * finishes the activity. Error dialogs pass numbered SSOLoginDialogClickListener instances, and
 * the public static bridge methods let callers outside the activity reach its private handlers.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.AccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Handles SSO login through the Ion server along with exchanging the resulting SSO token for ION
 * credentials.
 */
public class SSOLoginActivity extends IonActivity {

    private static final String TAG = SSOLoginActivity.class.getSimpleName();
    /**
     * Read in onCreate with a default of true. It decides whether the response listener stores a
     * full session or only hands the username back on the result intent.
     */
    public static final String COMPLETE_LOGIN_EXTRA = "COMPLETE_LOGIN";
    private static final String ADDITIONAL_AUTH_EXTRA = "ADDITIONAL_AUTH";
    /**
     * Read from the FINISH_ACTION extras. When it is true and no code arrived, the
     * invalid-configuration dialog (logout only) is shown instead of the server error dialog
     * (retry or logout).
     */
    public static final String DISABLE_SSO = "disableSSO";
    /**
     * Prefixed with the class name. When set, every completion path in onResume goes through
     * completeUnlock instead of completeLogin.
     */
    public static final String UNLOCKING_EXTRA = SSOLoginActivity.class.getName() + ".UNLOCKING";
    /**
     * Extras key for the SSO code delivered with FINISH_ACTION. The code is exchanged through
     * SSOLoginManager.completeLogin.
     */
    public static final String SSO_CODE = "code";
    static final String USERNAME_PARAM = "username";

    protected static String baseUrl;

    /**
     * Key under which the id of the user being logged in is put on the result intent.
     */
    public static final String LOGIN_USER_ID_EXTRA = "LOGIN_USERID";
    static final String PROVISIONING_FLAG = "provisioning";

    /**
     * Captured from the launch intent in onCreate and handed to each SSOResponseListenerImpl this
     * activity creates.
     */
    private boolean completeLogin;
    /**
     * Action of the launch intent. Compared against REAUTHENTICATION_ACTION to decide whether
     * unauthorized-login handling runs on success and how a server-error retry starts.
     */
    private String loginAction;
    /**
     * Taken from the "REQUEST_CODE" extra, or -1 when the extra is absent. It is written back onto
     * the current intent before login or unlock completes, so the result intent carries it.
     */
    private int requestCode;
    /**
     * The error dialog currently showing, if any. It is kept so that hideErrorDialog can dismiss
     * it when onResume restarts the login.
     */
    AlertDialog alertDialog;
    boolean unlocking;
    /**
     * True only when requestCode equals LOGIN_REQUEST_DEPROVISIONING. It is passed unchanged to
     * every startLogin call.
     */
    boolean deprovisioning;

    /**
     * Finishes a login from the FINISH_ACTION extras. With no code it reports the failure and
     * shows an error dialog; otherwise it shows progress and starts the token exchange, whose
     * result arrives in SSOResponseListenerImpl.
     */
    private void completeLogin(Bundle extras) {
        IonAuthnApplication.backgroundLogoutOccurred = false;
        String code = null;
        // Stays false when the extras are null, so a missing bundle leads to the server error
        // dialog rather than the invalid-configuration one.
        Boolean disableSSO = false;
        if (null != extras) {
            code = extras.getString(SSO_CODE);
            disableSSO = extras.getBoolean(DISABLE_SSO, false);
        }

        // finishActivity returns getIntent() as the result data, so the intent must be non-null
        // and carry the request code. For example, a launch without REQUEST_CODE yields -1 here.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent(this, SSOLoginActivity.class);
        }
        intent.putExtra("REQUEST_CODE", requestCode);
        setIntent(intent);

        // A FINISH_ACTION without a code counts as a failed login. No exchange is attempted.
        if (null == code) {
            loginFailedCheckpoint();
            if (disableSSO) {
                showInvalidSSOConfigurationError();
            } else {
                showServerErrorDialog();
            }
        } else {
            // The progress dialog is shown only if a DialogController exists.
            // SSOResponseListenerImpl.onErrorResponse hides it again on failure.
            final DialogController dialogs = getDialogs();
            if (getDialogs() != null) {
                dialogs.showProgressDialog();
            }
            SSOLoginManager.completeLogin(this, new SSOResponseListenerImpl(completeLogin, this,
                    loginAction, code), code);
        }
    }

    /**
     * Completes an app unlock rather than a fresh login. SSOLoginManager.completeUnlock reports
     * back through the SessionCheckHandler, and the activity is finished on every path.
     */
    private void completeUnlock() {
        final DialogController dialogs = getDialogs();
        if (dialogs != null) {
            dialogs.showProgressDialog();
        }

        // Same intent preparation as in completeLogin, so the request code reaches the caller with
        // the result.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent(this, SSOLoginActivity.class);
        }
        intent.putExtra("REQUEST_CODE", requestCode);
        setIntent(intent);

        SSOLoginManager.completeUnlock(this, new SessionCheckHandler() {
            @Override
            public boolean onFailure() {
                // On failure the caller gets RESULT_CANCELED and the activity closes.
                setResult(RESULT_CANCELED);
                finish();
                return false;
            }

            @Override
            public void onSuccess(Status status) {
                SSOAuthnStateTracker.synchCompleted();
                // Only the unlocked status marks the app as logged in, clears the
                // exceeded-max-attempts flag and returns RESULT_OK. Any other status returns
                // RESULT_CANCELED.
                if (status == Status.unlocked) {
                    // Unauthorized-login handling runs against the activity currently in front, or
                    // this one if there is none.
                    IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                    if (activity == null) {
                        activity = SSOLoginActivity.this;
                    }
                    SSOAuthnStateTracker.track(true);
                    // Need to change there to logged in only after
                    // a successfull app unlock.
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    IonAuthnSessionUtils
                            .persistHasExceededMaxAttempts(IonApplication.getInstance()
                                    .getApplicationContext(), false);
                    setResult(RESULT_OK);
                    if ("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction)) {
                        IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, false);
                    }
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    /**
     * This and the following static methods let dialog listeners and the response listener call
     * this activity's private handlers. Each takes the target activity as its first argument.
     */
    public static void retryLoginFromErrorDialog(SSOLoginActivity ssoLoginActivity,
            DialogInterface dialog, int which) {
        ssoLoginActivity.retryLogin(dialog, which);
    }

    public static void returnFromNoTenantDialog(SSOLoginActivity ssoLoginActivity,
            DialogInterface dialog, int which) {
        ssoLoginActivity.handleNoTenantDismissed(dialog, which);
    }

    public static void logoutFromServerErrorDialog(SSOLoginActivity ssoLoginActivity,
            DialogInterface dialog, int which) {
        ssoLoginActivity.logoutFromServerError(dialog, which);
    }

    private void hideErrorDialog() {
        if (null != alertDialog) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public static void retryFromServerErrorDialog(SSOLoginActivity ssoLoginActivity,
            DialogInterface dialog, int which) {
        ssoLoginActivity.retryLoginFromServerError(dialog, which);
    }

    public static void cancelFromLoginErrorDialog(SSOLoginActivity ssoLoginActivity,
            DialogInterface dialog, int which) {
        ssoLoginActivity.cancelLogin(dialog, which);
    }

    public static void logoutFromInvalidConfigDialog(SSOLoginActivity ssoLoginActivity,
            DialogInterface dialog, int which) {
        ssoLoginActivity.logoutFromInvalidConfig(dialog, which);
    }

    /**
     * Exposes the login action to code that only holds a reference to the activity.
     */
    public static String getLoginAction(SSOLoginActivity ssoLoginActivity) {
        return ssoLoginActivity.loginAction;
    }

    /**
     * Logout chosen from the invalid-configuration dialog. When tenant info exists, a server-side
     * forced logout is started against the tenant's region URL; otherwise the authentication
     * manager logs out locally.
     */
    private void logoutFromInvalidConfig(DialogInterface dialog, int which) {
        OrionEventReporterFactory.getInstance().reportEvent("CANCEL_LOGIN",
                "SECURITY", null);
        setResult(RESULT_CANCELED);
        // Passing 0 and 0 suppresses the transition animation when the activity closes.
        overridePendingTransition(0, 0);
        // Only disable retro-attempt if the user hasn't authenticated
        // previous.
        if (null == IonAuthnSessionUtils.getAuthnResponse()) {
            IonAuthnHelper.attemptAutoLogin = false;
        }
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (null != tenant) {
            Logger.w(TAG, "Force logout due to invalid configuration");
            SSOLoginManager.startForceLogout(this,
                    IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
        } else {
            Logger.w(TAG, "Logout due to invalid configuration.");
            IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
        }
    }

    /**
     * User clicked the retry login button.
     */
    private void retryLogin(DialogInterface dialog, int which) {
        // Clears the current intent before relaunching the login page. If the page then returns
        // without delivering a new intent, onResume's null-intent branch handles it, rather than a
        // stale intent being replayed.
        setIntent(null);
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_RETRY_FAILED_LOGIN",
                "SECURITY", null);
        // Restarts login with the stored unlocking and deprovisioning flags.
        SSOLoginManager.startLogin(this, unlocking, deprovisioning);
    }

    /**
     * User clicked the cancel login button.
     */
    private void cancelLogin(DialogInterface dialog, int which) {
        OrionEventReporterFactory.getInstance().reportEvent("CANCEL_LOGIN",
                "SECURITY", null);
        returnToTenantManagement();
    }

    private void handleNoTenantDismissed(DialogInterface dialog, int which) {
        returnToTenantManagement();
    }

    /**
     * User clicked the retry button.
     */
    private void retryLoginFromServerError(DialogInterface dialog, int which) {
        setIntent(null);
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_RETRY_FAILED_LOGIN",
                "SECURITY", null);
        // Unlike retryLogin, this passes whether the launch action was REAUTHENTICATION_ACTION as
        // the second argument, not the unlocking field.
        SSOLoginManager.startLogin(this,
                "com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction), deprovisioning);
    }

    /**
     * User clicked logout on the server error dialog.
     */
    private void logoutFromServerError(DialogInterface dialog, int which) {
        // Follows the logoutFromInvalidConfig steps except that it always logs out locally. It
        // never starts a forced logout, even when tenant info exists.
        OrionEventReporterFactory.getInstance().reportEvent("CANCEL_LOGIN",
                "SECURITY", null);
        setResult(RESULT_CANCELED);
        overridePendingTransition(0, 0);
        // Only disable retro-attempt if the user hasn't authenticated
        // previous.
        if (null == IonAuthnSessionUtils.getAuthnResponse()) {
            IonAuthnHelper.attemptAutoLogin = false;
        }
        IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
    }

    private void loginFailedCheckpoint() {
        OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_FAILED",
                "SECURITY", null);
    }

    public static void reportLoginFailed(SSOLoginActivity ssoLoginActivity) {
        ssoLoginActivity.loginFailedCheckpoint();
    }

    public static void showLoginErrorFor(SSOLoginActivity ssoLoginActivity, VolleyError error) {
        ssoLoginActivity.showLoginErrorDialog(error);
    }

    /**
     * Returns the user with RESULT_CANCELED. Auto-login is turned off only when no prior authn
     * response exists. A forced logout is used when tenant info is known; otherwise the logout is
     * local.
     */
    private void returnToTenantManagement() {
        setResult(RESULT_CANCELED);
        overridePendingTransition(0, 0);
        // Only disable retro-attempt if the user hasn't authenticated
        // previous.
        if (null == IonAuthnSessionUtils.getAuthnResponse()) {
            IonAuthnHelper.attemptAutoLogin = false;
        }
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (null != tenant) {
            SSOLoginManager.startForceLogout(SSOLoginActivity.this,
                    IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
        } else {
            IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
        }
    }

    /**
     * A single logout button, wired to listener number 0.
     */
    private void showInvalidSSOConfigurationError() {
        SSOLoginDialogClickListener logoutListener = new SSOLoginDialogClickListener(this, 0);
        alertDialog = getDialogs().showError(
                getString(R.string.server_error_title_invalid_token),
                getString(R.string.server_error_message_invalid_sso_configuration,
                        AppUtils.getAppName(this)),
                getString(com.ixravio.cameracapture.production.R.string.logout),
                logoutListener);
    }

    /**
     * Logs the Volley error, then offers logout (listener 2) and retry (listener 1) in a dialog
     * built from that error.
     */
    private void showLoginErrorDialog(VolleyError error) {
        CernVolley.logVolleyError("error accessing login page", error);
        SSOLoginDialogClickListener retryListener = new SSOLoginDialogClickListener(this, 1);
        SSOLoginDialogClickListener logoutListener = new SSOLoginDialogClickListener(this, 2);
        alertDialog = getDialogs()
                .showVolleyErrorWithLogoutOption(error, logoutListener, retryListener);
    }

    /**
     * Logout is wired to listener 5 and retry to listener 4. The two nulls come between the
     * message and the logout button text.
     */
    private void showServerErrorDialog() {
        SSOLoginDialogClickListener retryListener = new SSOLoginDialogClickListener(this, 4);
        SSOLoginDialogClickListener logoutListener = new SSOLoginDialogClickListener(this, 5);
        alertDialog = getDialogs().showError(
                getString(R.string.server_error_title_invalid_token),
                getString(R.string.server_error_message_invalid_token,
                        AppUtils.getAppName(this)),
                null,
                null,
                getString(com.ixravio.cameracapture.production.R.string.logout),
                logoutListener,
                getString(com.ixravio.cameracapture.production.R.string.retry),
                retryListener);
    }

    /**
     * Only the two forced-logout result codes are handled; both close the activity with
     * RESULT_CANCELED. Any other result code is only logged.
     */
    @Override
    public void onActivityWithResult(ActivityResult activityResult) {
        final AuthenticationConstants.IonActivityResult ionActivityResult =
                new AuthenticationConstants.IonActivityResult(activityResult);
        Logger.d(TAG, "onActivityResult request code = " + ionActivityResult.getRequestCode()
                + " result code = " + ionActivityResult.getResultCode());
        if (ionActivityResult.getResultCode() == SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE
                || ionActivityResult.getResultCode() == SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS) {
            Logger.d(TAG, "An SSO forced logout occurred");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The extras are read only here, so a later intent from onNewIntent changes how onResume
     * branches but not these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            completeLogin = intent.getBooleanExtra(COMPLETE_LOGIN_EXTRA, true);
            loginAction = intent.getAction();
            unlocking = intent.getBooleanExtra(UNLOCKING_EXTRA, false);
            requestCode = intent.getIntExtra("REQUEST_CODE", -1);
            // For example, a launch with no REQUEST_CODE gives -1, so deprovisioning is true only
            // if LOGIN_REQUEST_DEPROVISIONING is -1.
            deprovisioning = requestCode == AuthenticationConstants.LOGIN_REQUEST_DEPROVISIONING;
        }
    }

    /**
     * Replacing the stored intent lets the next onResume see the FINISH_ACTION delivered when the
     * login page completes.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * onResume branches on getIntent(). A null intent means the login page returned without a
     * result, which cancels the activity unless it is unlocking. FINISH_ACTION, matched ignoring
     * case, completes the login or unlock. Any other intent, such as the first launch, clears the
     * intent, dismisses an old error dialog and opens the login page.
     */
    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        final Intent intent = getIntent();
        if (intent == null) {
            Logger.d(TAG, "onResume with intent = null");
            if (unlocking) {
                completeUnlock();
            } else {
                // Closing without a result also turns off automatic login, so the caller is not
                // sent straight back here.
                IonAuthnHelper.attemptAutoLogin = false;
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (intent.getAction() != null
                && intent.getAction().equalsIgnoreCase("com.ixravio.ion.security.FINISH_ACTION")) {
            Logger.d(TAG, "onResume with FINISH_ACTION");
            if (unlocking) {
                completeUnlock();
            } else {
                completeLogin(intent.getExtras());
            }
        } else {
            Logger.d(TAG, "onResume with Login Page closed through dismissal");
            // Clearing the intent means the next resume without a new intent falls into the null
            // branch and finishes cancelled, instead of reopening the login page again.
            setIntent(null);
            hideErrorDialog();
            SSOLoginManager.startLogin(this, unlocking, deprovisioning);
        }
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Public so that SSOResponseListenerImpl can show it when the tenant info is missing. OK is
     * wired to listener 3, which leads back to returnToTenantManagement.
     */
    public void showLoginNoTenantDialog() {
        SSOLoginDialogClickListener okListener = new SSOLoginDialogClickListener(this, 3);
        alertDialog = getDialogs().showError(
                getString(R.string.login_dialog_no_tenant_title),
                null,
                getString(android.R.string.ok),
                okListener);
    }

    /**
     * Receives the SSO token exchange result and finishes the login for the activity it was
     * created by.
     */
    public static class SSOResponseListenerImpl
            extends CernResponseListenerImpl<CernResponse<SSOAuthnResponse>> {
        private static final String TAG = "CernResponseListener";
        final boolean completeLogin;
        /**
         * Held weakly so a pending request does not keep the activity alive.
         */
        final WeakReference<SSOLoginActivity> weakLoginActivity;
        final String loginAction;
        final String token;

        public SSOResponseListenerImpl(boolean completeLogin, SSOLoginActivity loginActivity,
                String loginAction, String token) {
            this.completeLogin = completeLogin;
            weakLoginActivity = new WeakReference<>(loginActivity);
            this.loginAction = loginAction;
            this.token = token;
        }

        /**
         * In the full-login path, the response is stored as the session and the tenant is checked.
         * The user is then either deprovisioned for a realm migration, which returns early, or
         * provisioning data is updated. In the other path, only the username is copied to the
         * result intent. Both paths that reach the end report success, mark the SSO state as
         * authenticated and finish with RESULT_OK.
         */
        @Override
        public void onResponse(final CernResponse<SSOAuthnResponse> response) {
            final SSOLoginActivity activity = weakLoginActivity.get();
            if (completeLogin) {
                OrionEventReporterFactory.getInstance().reportEvent("LOGIN_COMPLETE",
                        "SECURITY", null);

                final AuthnResponse authnResponse = response.data.toAuthnResponse();

                // The session id and the SSO flag are set before the response is stored, so the
                // stored response carries both.
                authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authnResponse.setIsSSOSession(true);
                IonAuthnSessionUtils.setAuthnResponse(activity, authnResponse);
                IonAuthnSessionUtils.persistHasExceededMaxAttempts(activity, false);

                // A static flag on IonActivity set from the server's capabilities, so it applies
                // across the app's activities.
                IonActivity.allowInsecureWindowCapability =
                        response.data.getCapabilities().screenCaptureEnabled();

                // Without tenant info the login is reported as failed, and the no-tenant dialog
                // replaces the success path.
                final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
                if (tenant == null) {
                    SSOLoginActivity.reportLoginFailed(activity);
                    activity.showLoginNoTenantDialog();
                    return;
                }

                // If we're not in provisioning and we have a realm migration, kick the user back to
                // start
                // to allow them to deprovision/re-provision.
                if (!IonAuthnSessionUtils.isInProvisioningWorkflow() && authnResponse.migrateRealm()) {
                    // Outside a provisioning workflow, a realm migration deprovisions the tenant
                    // instead of completing the login. Both callbacks still finish the activity
                    // with RESULT_OK.
                    final CernResponseListenerImpl<CernResponse<AccessCodeResponse>> listener = new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
                        @Override
                        public void onNoContent(CernResponse<AccessCodeResponse> response) {
                            OrionEventReporterFactory.getInstance().reportEvent(
                                    "SECURITY_REALM_MIGRATION_DEPROVISION",
                                    "SECURITY", null);
                            // In the no-content case, a forced logout runs, the session is deleted
                            // and the tenant is removed from the store. Getting Started is
                            // launched only if no provisioned tenants remain.
                            SSOLoginManager.startForceLogout(activity,
                                    IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                            IonAuthnApplication.getInstance().getAuthenticationManager()
                                    .deleteSession(null);
                            ProvisionedTenantStore.remove(IonAuthnSessionUtils.getTenant());
                            if (ProvisionedTenantStore.getAll().isEmpty()) {
                                IonAuthnHelper.startGettingStarted(activity);
                            }
                            finishActivityFromCallback(SSOResponseListenerImpl.this, activity);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            finishActivityFromCallback(SSOResponseListenerImpl.this, activity);
                        }
                    };
                    // Returns right away, so the shared success reporting below is skipped; the
                    // activity is finished from the callbacks above.
                    ProvisioningApiClient.deprovisionTenant(listener, activity, tenant);
                    return;
                } else {
                    // A failed provisioning update is logged and reported but does not stop the
                    // login.
                    try {
                        // Attempt to update provisioning data.
                        ProvisionedTenantStore.update(
                                IonAuthnSessionUtils.getTenantId(),
                                IonAuthnSessionUtils.getIdsp(),
                                IonAuthnSessionUtils.getAdminIdsp(),
                                tenant.isSharedTenant(),
                                authnResponse,
                                activity);
                    } catch (IOException e) {
                        Logger.w(TAG, "During provisioning update: " + e.getMessage());
                        OrionEventReporterFactory.getInstance().reportException(e, null);
                    }
                    // Copies the session cookies to the WebView once the session has been stored.
                    CookieUtil.copyCookiesToWebview(activity);

                    // Outside a provisioning workflow, the login status is recorded and the device
                    // cache is synchronized. Inside one, ACCESS_CODE_CLAIMED is added to the
                    // activity's own intent, which finishActivity later returns again as the
                    // result data.
                    if (IonAuthnSessionUtils.getProvisioningWorkflow() == null) {
                        SSOLoginManager.setCompleteLoginStatus(authnResponse);
                        DeviceStorageUtil.getInstance().synchronizeCache();
                    } else {
                        // If this is a provisioning workflow, set the
                        // result values so the calling activity can
                        // progress through its workflow.
                        activity.setResult(RESULT_OK,
                                activity.getIntent()
                                        .putExtra(
                                                "com.ixravio.ion.ACCESS_CODE_CLAIMED",
                                                true));
                    }
                }
            } else {
                // Pass the username back to the caller as part of the result.
                if (null != response.data) {
                    // Copies the username only when the data, the user and the username are all
                    // present. Otherwise the result intent gets no LOGIN_USER_ID_EXTRA.
                    if (response.data.getUser() != null
                            && response.data.getUser().getUsername() != null) {
                        final String userName = response.data.getUser().getUsername();
                        activity.getIntent().putExtra(LOGIN_USER_ID_EXTRA, userName);
                    }
                }
            }
            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_SUCCESSFUL",
                    "SECURITY", null);
            SSOAuthnStateTracker.track(true);
            finishActivity(activity);
        }

        /**
         * Static bridge so the anonymous deprovisioning listener can reach the private
         * finishActivity of this instance.
         */
        public static void finishActivityFromCallback(SSOResponseListenerImpl ssoResponseListenerImpl,
                IonActivity ionActivity) {
            ssoResponseListenerImpl.finishActivity(ionActivity);
        }

        /**
         * For a reauthentication launch, unauthorized-login handling runs before the activity
         * closes. The activity's current intent is always returned as the result data.
         */
        private void finishActivity(IonActivity activity) {
            if ("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction)) {
                IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, true);
            }
            activity.setResult(RESULT_OK, activity.getIntent());
            activity.finish();
        }

        /**
         * A failed exchange reports the failure, hides the progress dialog shown by completeLogin,
         * and shows the login error dialog with retry and logout options.
         */
        @Override
        public void onErrorResponse(final VolleyError error) {
            final SSOLoginActivity activity = weakLoginActivity.get();
            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_FAILED",
                    "SECURITY", null);
            OrionEventReporterFactory.getInstance().reportException(
                    new Throwable(
                            "Token exchange failed (most likely due to an invalid_grant)."), null);

            final DialogController dialogs = activity.getDialogs();
            if (activity.getDialogs() != null) {
                dialogs.hideProgressDialog();
            }
            SSOLoginActivity.showLoginErrorFor(activity, error);
        }
    }
}
