package com.ixravio.ion.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Browser;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the SSO login, logout and session flow through Custom Tabs. It is used by {@link SSOLoginActivity}, and sets the {@link AuthnState}
 * once a login completes.
 */
public final class SSOLoginManager {

    /** Custom Tab result code on failure */
    public static final int CHROME_CUSTOM_TAB_RESULT_FAILED = 19;
    /** Intent extra key for a base URL. */
    public static final String BASE_URL_EXTRA = "baseUrl";
    /** Result code of a failed force logout */
    static final int FORCE_LOGOUT_RESULT_FAILURE = 11;
    /** Result code of a successful force logout */
    static final int FORCE_LOGOUT_RESULT_SUCCESS = 13;
    /** Request code used when starting SSOForceLogoutActivity. */
    public static final int FORCE_LOGOUT_REQUEST_CODE = 99;

    /**
     * Tag for every log line written here.
     */
    private static final String TAG = SSOLoginManager.class.getSimpleName();
    private static final String IDSP_QUERY = "idsp";
    private static final String DEVICE_ID_QUERY = "deviceId";
    private static final String APP_ID_QUERY = "appId";
    public static final String OS_QUERY = "os";
    public static final String OS_ANDROID = "android";
    /** Extra keys of the join-any flow. */
    static final String JOIN_ANY_EXTRAS_TENANT_ID = "tenantId";
    /**
     * Same key as the idsp query parameter, so the join-any extra and the login URL parameter
     * share one name.
     */
    static final String JOIN_ANY_EXTRAS_IDSP = IDSP_QUERY;
    static final String JOIN_ANY_EXTRAS_PRINCIPAL_URI = "principalUri";
    private static final String JOIN_ANY_URL = "api/v2/authn/login";
    private static final String FORCE_LOGOUT_URL = "api/v2/authn/session/abdicate";
    private static final String CREATE_SESSION_URL = "api/v2/authn/login/%s";
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/reauth/%s";
    private static final String EXCHANGE_TOKEN_URL = "api/v2/authn/session/create";
    private static final String SHARED = "shared";
    private static final String PROVISIONING = "provisioning";
    private static final String REGION_URLS_QUERY = "regions";
    private static final String TENANT = "tenant_id";
    private static final String USER_IDSP = "userIdsp";
    private static final String TOKEN = "code";
    private static final String SSO_GLOBAL_ID_PARAM = "globalId";
    private static final String SESSION_ID_PARAM = "assize";
    /** Set to track the one time use security token and prevent it from being sent multiple times. */
    static String oneTimeToken = "";
    /** Prevent logging the event more than once. */
    private static boolean showedFirstPage;
    private static final int CHROME_CUSTOM_TAB_REQUEST_CODE = 8;

    private SSOLoginManager() {
    }

    /** Runs the pre-login hooks, then launches the login screen */
    public static void startLoginConfirmed(IonActivity activity, String baseUrl, DialogInterface pendingDialog, int which) {
        // The pending dialog and the button index are not used. The hooks run first, and the login
        // screen is launched after them on the UI executor.
        IonAuthnHelper.executePreLoginHooks().addListener(new ArgRunnable(baseUrl, activity, 1), new UIExecutor());
    }

    /**
     * @param activity
     *            the {@link IonActivity} needed to get app package and tenant info
     * @param url
     *            the base authn-login/authn-reauth URL to append query parameters to
     * @param isReauth
     *            does the given URL represents a reauth
     * @param isSharedIdsp
     *            does the tenant have shared idsp, this can be set by tenant info.
     * @return the url with query params appended to it
     */
    @NonNull
    public static String appendQueryParams(@NonNull IonActivity activity, @NonNull String url, boolean isReauth, boolean isSharedIdsp) {
        // Existing query parameters of the URL are kept, and the new ones are added after them.
        Uri.Builder uri = Uri.parse(url).buildUpon();

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        boolean isProvisioning = IonAuthnSessionUtils.isInProvisioningWorkflow();

        String username = null;
        String globalId = null;

        if (isProvisioning) {
            uri.appendQueryParameter(SSOLoginManager.PROVISIONING, "true");
        } else {
            uri.appendQueryParameter(SSOLoginManager.PROVISIONING, "false");
            User user = IonAuthnSessionUtils.getUser();

            // A tenant user wins over the session user. Its globalId falls back to the session
            // user's open id. With only a session user, just the username is sent.
            if ((tenant != null) && (tenant.user != null)) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getTenant().user");
                username = tenant.user.username;
                globalId = tenant.user.globalId != null ? tenant.user.globalId : (user != null ? user.getOpenId() : null);
            } else if (user != null) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getUser");
                username = user.getUsername();
            }
        }

        // A null or empty username or globalId is left out, not sent blank.
        if (!NullCheckUtils.isNullOrEmpty(username)) {
            uri.appendQueryParameter("username", username);
        }

        if (!NullCheckUtils.isNullOrEmpty(globalId)) {
            uri.appendQueryParameter(SSO_GLOBAL_ID_PARAM, globalId);
        }

        // The os and appId parameters are always sent, even with no tenant.
        uri.appendQueryParameter(SSOLoginManager.OS_QUERY, SSOLoginManager.OS_ANDROID).appendQueryParameter(SSOLoginManager.APP_ID_QUERY, activity.getPackageName());

        if (tenant != null) {
            uri.appendQueryParameter(SSOLoginManager.DEVICE_ID_QUERY, CertUtil.getDeviceIdentifier(tenant.prod, tenant.regionId));
            // In provisioning, or for a shared tenant when a shared idsp is allowed, the admin
            // idsp is used, falling back to the tenant idsp. In every other case the tenant idsp
            // is used.
            String idsp = IonAuthnSessionUtils.isInProvisioningWorkflow() ? (tenant.adminIdsp != null ? tenant.adminIdsp : tenant.idsp) : (
                    (isSharedIdsp && tenant.isSharedTenant()) ? (tenant.adminIdsp != null ? tenant.adminIdsp : tenant.idsp) : tenant.idsp);

            uri.appendQueryParameter(IDSP_QUERY, idsp);
        }

        // the session id stays out of the log
        String loggedUrl = uri.build().toString();

        if (isReauth) {
            AuthnResponse response = IonAuthnSessionUtils.getAuthnResponse();
            if (response != null) {
                uri.appendQueryParameter(SSOLoginManager.SESSION_ID_PARAM, response.getSessionId());
            }
        }

        String builtUrl = uri.build().toString();
        Logger.d(TAG, "appendQueryParams [ before : " + url + " || after : " + loggedUrl);

        return builtUrl;
    }

    /** Add regions query string parameter for the given regions. Each region used as an argument here, which should be a base url. */
    public static void appendRegions(@NonNull Uri.Builder uri, @NonNull Collection<String> regions) {
        String regionsQuery = null;

        for (String region : regions) {
            // appendQueryParameter will convert to UTF-8 so no need to do any
            // encoding here
            Uri temp;
            try {
                temp = Uri.parse(region);
            } catch (Exception e) {
                Logger.i(TAG, "Url not able to be parsed. " + e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
                // A region that fails to parse is reported and skipped, so the remaining regions
                // are still sent.
                continue;
            }

            String host = temp.getHost();
            if (host != null) {
                StringBuilder tempRegion = new StringBuilder(host);

                // getPort is -1 when the URL has no port, so the default port is never written
                // out.
                if (temp.getPort() > 0) {
                    tempRegion.append(":");
                    tempRegion.append(temp.getPort());
                }

                if (regionsQuery == null) {
                    regionsQuery = tempRegion.toString();
                } else {
                    regionsQuery = StringUtils.join(new String[] { regionsQuery, ";", tempRegion.toString() });
                }
            }
        }

        // If no region yields a host, the regions parameter is left out completely.
        if (regionsQuery != null) {
            uri.appendQueryParameter(REGION_URLS_QUERY, regionsQuery);
        }
    }

    /**
     * Launches a tab for login.
     *
     * @param activity
     *            the activity that was used to navigate to this location
     * @param baseUrl
     *            The url used to load the desired tenant region.
     */
    public static void openLoginPage(IonActivity activity, String baseUrl) {
        showLoginPage(activity, baseUrl);
    }

    /**
     * This method starts the workflow to log a user into the service.
     *
     * @param activity
     *            the activity that sends the request
     * @param responseListener
     *            The handler to receive the successful or failed responses and send the appropriate action messages.
     * @param tokenId
     *            the token id that was receive from CODE in the return request of the CHROME Tab process.
     * @return false if the token was already sent
     */
    public static boolean completeLogin(IonActivity activity, CernResponseListener<CernResponse<SSOAuthnResponse>> responseListener, String tokenId) {
        // A one-time token is only accepted once.
        boolean success = false;
        // A repeated token skips the exchange and returns false. A new token returns true even
        // when no request was sent, because the tenant, regionId or token was empty.
        if (!SSOLoginManager.oneTimeToken.equalsIgnoreCase(tokenId)) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

            if ((tenant != null) && !TextUtils.isEmpty(tenant.regionId) && !TextUtils.isEmpty(tokenId)) {
                JsonObject bodyContent = new JsonObject();

                bodyContent.addProperty(TENANT, tenant.tenantId);

                if (!TextUtils.isEmpty(tokenId)) {
                    bodyContent.addProperty(TOKEN, tokenId);
                }

                // userIdsp is sent only outside a provisioning workflow.
                if (IonAuthnSessionUtils.getProvisioningWorkflow() == null) {
                    bodyContent.addProperty( USER_IDSP, tenant.idsp);
                }

                bodyContent.addProperty(PROVISIONING, IonAuthnSessionUtils.getProvisioningWorkflow() == null ? "false" : "true");
                bodyContent.addProperty(SHARED,String.valueOf(tenant.isSharedTenant()));

                Uri.Builder uriBuilder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod,tenant.regionId)).buildUpon();
                // encodedPath replaces any path on the region URL with the exchange route.
                String url = uriBuilder.encodedPath(EXCHANGE_TOKEN_URL).appendQueryParameter("kados_device_id", DeviceStorageUtil.getDeviceId()).build().toString();

                LoginJsonRequest postRequest = new LoginJsonRequest(url, responseListener, bodyContent.toString().getBytes(Charsets.UTF_8),activity);

                postRequest.setShouldCache(false);
                activity.addRequest(postRequest);
            }
            success = true;
        } else {
            Logger.w(TAG, "A duplicate one-time-use token was sent.  Restarting the badge screen with existing intent is the best recovery.");
            OrionEventReporterFactory.getInstance().reportEvent("LOGIN_MANAGER_DUPLICATE_AUTHORIZATION_GRANT",
                    "SECURITY", null);
        }

        // The token is recorded whether or not it was sent, so a retry with the same token is
        // refused.
        if (tokenId != null) {
            SSOLoginManager.oneTimeToken = tokenId;
        }
        return success;
    }

    /**
     * Checks the session after an unlock.
     */
    public static void completeUnlock(IonActivity activity, SessionCheckHandler handler) {
        IonSessionHelper.checkSession(activity, handler);
    }

    /** Opens the logout follow-up page in a Custom Tab */
    public static void finishLogout(IonActivity activity, String followup) {
        OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_FOLLOWUP_DISPLAYED", "SECURITY", null);
        CustomTabsIntent intent = new CustomTabsIntent.Builder(null).build();
        // CLEAR_TOP removes activities stacked above the target.
        intent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.launchUrl(activity, Uri.parse(followup));
    }

    /**
     * Opens a tab at the session abdicate endpoint of the given URL.
     **/
    public static void forceLogout(IonActivity activity, String ionUrl) {
        CustomTabsIntent forceLogoutIntent = new CustomTabsIntent.Builder(null).build();
        // Only the path is replaced. Scheme, host and any query of ionUrl are kept, and os and
        // appId are added.
        Uri.Builder callbackBuilder = Uri.parse(ionUrl).buildUpon().encodedPath(FORCE_LOGOUT_URL);
        callbackBuilder.appendQueryParameter(SSOLoginManager.OS_QUERY, SSOLoginManager.OS_ANDROID)
                .appendQueryParameter(SSOLoginManager.APP_ID_QUERY, activity.getPackageName());

        forceLogoutIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        forceLogoutIntent.launchUrl(activity, callbackBuilder.build());
    }

    private static void logBatteryOptimization(Context context) {
        String eventName;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            eventName = "BATTERY_OPTIMIZATION_ALLOWLISTED";
            Logger.i(TAG, "Application is allowlisted to bypass battery optimizations");
        } else {
            eventName = "BATTERY_OPTIMIZATION_ENFORCED";
            Logger.w(TAG, "Application is not allowlisted to bypass battery optimizations; certain cross-application functionality may be impacted");
        }

        OrionEventReporterFactory.getInstance().reportEvent(eventName, "GENERAL", null);
    }

    /**
     * Sets the Authentication state based on the AuthnResponse
     *
     * @param response the AuthnResponse
     */
    public static void setCompleteLoginStatus(AuthnResponse response) {

        IonAuthnApplication application = IonAuthnApplication.getInstance();
        // The state is set to pending first. It stays pending when the response or status is null,
        // on the unlocked path, and for any status without a case.
        application.setAuthnState(AuthnState.AUTH_PENDING);
        if (response != null && response.getStatus() != null) {

            // Notify that the synch is complete
            SSOAuthnStateTracker.synchCompleted();

            // Log an event if battery optimization has not been removed from the app
            logBatteryOptimization(application);

            // Enum valueOf throws IllegalArgumentException for a status with no matching constant,
            // so such a status is caught here and the state stays pending.
            SessionCheckHandler.Status status;
            try {
                status = SessionCheckHandler.Status.valueOf(response.getStatus().toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "Unrecognised session status; login state left pending");
                return;
            }
            switch (status) {
                case locked -> application.setAuthnState(AuthnState.PIN_REQUIRED);
                case logged_off -> application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                case unlocked -> {
                    IonAuthnHelper.setLoggedIn(true);
                    BiometricUtils.setTooManyAttempts(false);
                    DeviceStorageUtil.getInstance().migrateDeviceStorageMapForRegion(null);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Launches a tab for login.
     *
     * @param activity
     *            the {@link IonActivity}.
     * @param baseUrl
     *            the URL for the global authentication service.
     */
    public static void showLoginPage(IonActivity activity, String baseUrl) {
        if (!SSOLoginManager.showedFirstPage) {
            // only log the event if this is the first call
            OrionEventReporterFactory.getInstance().reportEvent("LOGIN_SCREEN_DISPLAYED", "SECURITY", null);
            SSOLoginManager.showedFirstPage = true;
        }
        CustomTabsIntent tabIntent = new CustomTabsIntent.Builder(null).build();
        tabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, String> headers = CernRequest.commonHeaders(activity);
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        // Customize header
        Bundle headerBundle = null;
        // The bundle is created lazily, so EXTRA_HEADERS is added only when there is at least one
        // header.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (headerBundle == null) {
                headerBundle = new Bundle();
            }
            headerBundle.putString(entry.getKey(), entry.getValue());
        }
        if (headerBundle != null) {
            tabIntent.intent.putExtra(Browser.EXTRA_HEADERS, headerBundle);
        }
        tabIntent.intent.setData(Uri.parse(baseUrl));
        tabIntent.intent.putExtra("REQUEST_CODE", SSOLoginManager.CHROME_CUSTOM_TAB_REQUEST_CODE);

        try {
            // Dialogs are cleaned up only after a launch succeeds. With no Custom Tab handler, the
            // activity finishes with CHROME_CUSTOM_TAB_RESULT_FAILED.
            activity.startActivityWithResult(tabIntent.intent, null);
            if (activity.getDialogs() != null) {
                activity.getDialogs().cleanup();
            }
        } catch (ActivityNotFoundException e) {
            OrionEventReporterFactory.getInstance().reportException(e, null);
            activity.setResult(CHROME_CUSTOM_TAB_RESULT_FAILED);
            activity.finish();
        }
    }

    /**
     * This method starts the workflow to abdicate the users authentication session from the service provider.
     *
     * @param activity
     *            the activity where the logout process was started.
     * @param baseUrl
     *            the baseUrl passed on to {@link SSOForceLogoutActivity}.
     */
    public static void startForceLogout(IonActivity activity, String baseUrl) {
        OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_FORCED", "SECURITY", null);
        Logger.d(TAG, "forceLogout");
        Intent intent = new Intent(activity, SSOForceLogoutActivity.class);
        // When SSOForceLogoutActivity is already on top it is reused rather than stacked again.
        // Anything above it is cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(SSOLoginManager.BASE_URL_EXTRA, baseUrl);
        intent.setAction("FORCE_LOGOUT_START_ACTION");
        intent.putExtra("REQUEST_CODE", SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE);

        activity.startActivityWithResult(intent);
    }

    /**
     * This method starts the join-any login workflow.
     *
     * @param activity
     *            the activity where the login process was started.
     * @param baseUrl
     *            the baseUrl of the global authentication service.
     * @param regions
     *            the list of regions used to create the regions query string parameter
     * @return true if the CustomTab could be opened successfully.
     */
    public static boolean startJoinAny(IonActivity activity, String baseUrl, Collection<String> regions) {
        // Unlike showLoginPage, this reports the screen event on every call.
        OrionEventReporterFactory.getInstance().reportEvent("LOGIN_SCREEN_DISPLAYED", "SECURITY", null);
        CustomTabsIntent joinAnyIntent = new CustomTabsIntent.Builder(null).build();
        joinAnyIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon().encodedPath(JOIN_ANY_URL);

        appendRegions(builder, regions);
        builder.appendQueryParameter(OS_QUERY, OS_ANDROID).appendQueryParameter(APP_ID_QUERY, activity.getPackageName());

        DialogController dialogs = activity.getDialogs();
        boolean ret = true;

        // On a missing handler the exception is reported, the dialogs stay as they are, and false
        // is returned.
        try {
            joinAnyIntent.launchUrl(activity, builder.build());
            if (dialogs != null) {
                dialogs.cleanup();
            }
        } catch (ActivityNotFoundException e) {
            OrionEventReporterFactory.getInstance().reportException(e, null);
            ret = false;
        }

        return ret;
    }

    /**
     * Begins the login or reauth sequence in the global authentication service view.
     *
     * @param activity
     *            the activity where this is started from.
     * @param isReauth
     *            whether the session is to be unlocked instead of created
     * @param isSharedIdsp
     *            whether the admin idsp of a shared tenant may be used
     */
    public static void startLogin(@NonNull IonActivity activity, boolean isReauth, boolean isSharedIdsp) {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        // With no tenant or an empty tenant id, nothing happens.
        if ((tenant != null) && !TextUtils.isEmpty(tenant.tenantId)) {

            Uri.Builder uriBuilder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod,tenant.regionId)).buildUpon();
            // For example, tenant id "t1" gives "api/v2/authn/login/t1", or
            // "api/v2/authn/reauth/t1" for a reauth.
            String route = String.format(isReauth ? SESSION_UNLOCK_URL : CREATE_SESSION_URL, tenant.tenantId);
            uriBuilder.encodedPath(route);

            String baseUrl = appendQueryParams(activity, uriBuilder.build().toString(), isReauth, isSharedIdsp);

            activity.getDialogs().showProgressDialog();

            // Session cookies are cleared only when no user is known.
            if (IonAuthnSessionUtils.getUser() == null) {
                // clear cookies possibly left by a previous login attempt
                Logger.d(TAG, "onResume clearing potential cookies by previous login attempt");
                CernVolley.clearSessionCookie(activity);
            }

            // The built URL is handed on to the version check rather than opened here.
            DialogButtonClickListener dialogButtonClickListener = new DialogButtonClickListener(activity, 2, baseUrl);

            VersionChecker.checkVersion(activity, dialogButtonClickListener);
        }

    }

    /**
     * A special json request for dealing with the nuances of the communication with the global authentication service.
     */
    public static class LoginJsonRequest extends IonJsonRequest<SSOAuthnResponse> {

        private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

        // This is the constructor for a POST request
        public LoginJsonRequest(@Nullable String url, @Nullable CernResponseListener<CernResponse<SSOAuthnResponse>> listener, @Nullable byte[] body, IonActivity activity) {
            super("Retrieve authentication info", Request.Method.POST, url, listener, body, SSOAuthnResponse.class, activity.getIonContext());
        }

        @Override
        public void deliverError(@Nullable VolleyError error) {
            // communication and server errors go straight to the error listener when there is one
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) {
                if (this.errorListener != null) {
                    this.errorListener.onErrorResponse(error);
                    return;
                }
            }
            super.deliverError(error);
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }
    }
}
