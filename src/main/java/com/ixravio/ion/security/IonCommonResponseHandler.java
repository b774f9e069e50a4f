/*
 * Decides how the app reacts when a network request fails. `handleStatus` sorts a Volley error
 * into a communication failure, a server error or a specific HTTP status, then routes it to a
 * handler that shows a dialog, starts reauthentication or unlock, or logs out. Requests
 * interrupted by 401 or 423 are parked in `unauthorizedRequests` while the static
 * `reauthenticating` flag is set, along with the session ID and queue current at that moment.
 * `handleUnauthorizedLoginResult` later replays them if the session ID is unchanged, or cancels
 * them otherwise, and `clearUnauthorizedState` resets this shared state. Requests that failed
 * offline or with a server error are held until a dialog button or a network-available callback
 * retries or dismisses them.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.RequestHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles server status and communication errors of requests in a common way.
 */
public final class IonCommonResponseHandler {

    private static final String TAG = IonCommonResponseHandler.class.getSimpleName();
    /**
     * `createDefaultErrorMessage` puts this in front of the correlation header value in the
     * technical detail text. The leading newline places the ID on its own line.
     */
    private static final String CORRELATION_ID = "\nCorrelation ID : ";


    /**
     * These are nonstandard status codes. 420 routes to `handleAppNotAuthorized`.
     */
    private static final int SC_APP_AUTH_FAILED = 420;

    /**
     * 419 routes to `handleDeviceNotAuthorized`.
     */
    private static final int SC_REAUTHENTICATION_REQUIRED = 419;

    /**
     * 423 routes to `handleLocked`, which starts the unlock flow.
     */
    private static final int SC_LOCKED = 423;

    /**
     * Holds non-idempotent requests that failed while offline. `handleNotConnected` fills it and
     * the dialog buttons drain it, so every access synchronizes on the set itself. Being a set, a
     * request added twice is retried once.
     */
    private static final Set<CernRequest<?>> notConnectedNonIdempotentRequests = new HashSet<>();

    /**
     * Set by the first 401 or 423 that starts a login or unlock flow. While it is true, later
     * interrupted requests are only appended, so a second flow is not started.
     */
    static boolean reauthenticating;
    /**
     * Always replaced with a new list rather than cleared. This lets
     * `handleUnauthorizedLoginResult` keep iterating the old list after swapping it out.
     */
    static List<CernRequest<?>> unauthorizedRequests = new ArrayList<>();
    /**
     * The queue in use when reauthentication began. `clearUnauthorizedState` cancels everything in
     * it and then drops the reference.
     */
    static RequestQueue originalQueue = null;
    /**
     * The session ID recorded when reauthentication began. After login it is compared with the
     * current ID to decide between replaying and cancelling the saved requests.
     */
    static String originalSessionId = null;
    /**
     * Created and registered only the first time `handleNotConnected` runs, while this field is
     * still null.
     */
    static ConnectivityManager.NetworkCallback networkCallback = null;

    /*
     * Checks status code and executes any appropriate actions, returns true if the response code was
     * handled and invoking method should not perform any subsequent error handling
     */
    public static boolean handleStatus(final CernRequest<?> request, final VolleyError error) {
        // With no error there is nothing to classify. Returning false tells the caller to do its
        // own handling.
        if (error == null) {
            return false;
        }
        Logger.w(TAG, "Request failed with status code " +
                (error.networkResponse != null ? error.networkResponse.statusCode : "UNKNOWN"), error);
        IonActivity topActivity = IonActivity.getCurrentIONBaseActivity();
        // Every handler below needs a live activity for dialogs or strings, so without one the
        // error is left to the caller.
        if (topActivity == null || topActivity.isFinishing()) {
            Logger.i(TAG, "No IonActivity. Ignoring response for request " + request);
            return false;
        }

        // The ignore buttons deliver `IgnoredServerError`. Returning false here stops the same
        // error from reopening a dialog and lets the request's own listener see it.
        if (error instanceof IgnoredServerError) {
            return false;
        }

        // If the response code is a communication issue
        if (RequestHelper.isCommunicationError(error)) {
            // If device is still connected to a network
            if (RequestHelper.isConnected(topActivity)) {
                // A communication error while still connected gets the same retry dialog as a
                // server error. Only the offline case takes the not-connected path.
                return handleServerError(topActivity, request, error);
            } else {
                return handleNotConnected(topActivity, request, error);
            }
            // If we get a server error status code
        } else if (RequestHelper.isServerError(error)) {
            return handleServerError(topActivity, request, error);
            // We received some kind of status code, let's check
        } else if (error.networkResponse != null) {
            // A 401 that has a request goes to the overload that saves the request for replay
            // after login. The `int` overload cannot do that.
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger.i(TAG, "Server responded not authorized, showing login.");

                handleUnauthorized(topActivity, request);

                return true;
            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_GONE) {
                // A 410 logs out on the client only when login is not already required, so a
                // repeated 410 does not log out twice.
                if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                    AuthenticationManager.Factory.get().logoutClientOnly(topActivity);
                } else {
                    Logger.d(TAG, "Response handler ignored 410 response");
                }
                return true;
            } else if (error.networkResponse.statusCode == SC_LOCKED) {
                handleLocked(topActivity, request);
                return true;
            }
            // All other codes go to the `int` overload. For example, 412 shows the version dialog
            // and returns true, while a 404 matches no branch there and returns false.
            return handleStatus(error.networkResponse.statusCode, topActivity);
        } else {
            return false;
        }
    }

    // Special-case 401. Don't log out immediately; save the request and start reauthentication,
    // so that saved requests can be retried after re-login.
    public static synchronized void handleUnauthorized(IonActivity topActivity, CernRequest<?> request) {
        // Synchronized on the class together with `handleLocked` and `clearUnauthorizedState`, so
        // only one caller can start a flow. For example, if r1, r2 and r3 fail with 401, r1 sets
        // the flag, starts a fresh list [r1], records the session and queue and starts
        // reauthentication. r2 and r3 are then appended, giving [r1, r2, r3]. When login is
        // already required, nothing is saved and no listener is notified.
        Logger.i(TAG, "handleUnauthorized() - saving request to unauthorized requests: " + request);
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {

            if (request.getCernResponseListener() != null) {
                // Tells the listener the request stopped, so its UI can react before the request
                // is later restarted or cancelled.
                request.getCernResponseListener().onRequestInterrupted(request);
            }
            if (!reauthenticating) {
                reauthenticating = true;
                unauthorizedRequests = new ArrayList<>();
                unauthorizedRequests.add(request);
                // Must be captured before reauthentication starts, because login may change the
                // session ID that `handleUnauthorizedLoginResult` compares against.
                originalSessionId = IonSecurityRequestHelper.getSessionId();
                Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);

                originalQueue = IonApplication.getInstance().getQueue();

                AuthenticationManager.Factory.get().startReauthentication(topActivity, null);
            } else {
                unauthorizedRequests.add(request);
            }
        }
    }

    // Special-case 401 without a request: marks reauthentication required and starts it.
    public static synchronized void handleUnauthorized(IonActivity topActivity) {
        Logger.i(TAG, "handleUnauthorized()");
        // The flag is set before the state check, so it becomes true even when no reauthentication
        // is started here. No request, session ID or queue is recorded by this overload.
        reauthenticating = true;
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {

            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + IonSecurityRequestHelper.getSessionId());
            // The state is moved to `REAUTH_REQUIRED` before reauthentication is started.
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.REAUTH_REQUIRED);
            AuthenticationManager.Factory.get().startReauthentication(topActivity, null);
        }
    }


    /*
     * Checks status code and executes any appropriate actions, returns true if the response code was
     * handled and Ion response listeners should not perform any subsequent error handling
     */
    public static boolean handleStatus(final int statusCode, IonActivity topActivity) {
        // 412 starts the version-expired flow: the version info is fetched and a dialog whose
        // button logs out is shown.
        if (statusCode == HttpURLConnection.HTTP_PRECON_FAILED) {
            Logger.i(TAG, "Server responded expired, loading version information to show dialog.");

            handleVersionExpired(topActivity);

            return true;
        } else if (statusCode == SC_REAUTHENTICATION_REQUIRED) {
            Logger.i(TAG, "Server responded authentication needed, removing tenant and showing badge screen.");
            // Callers may pass null. `handleDeviceNotAuthorized` dereferences the activity, so the
            // current activity is looked up here instead.
            if (topActivity == null) {
                topActivity = IonActivity.getCurrentIONBaseActivity();
            }
            handleDeviceNotAuthorized(topActivity);
            return true;
        } else if (statusCode == SC_APP_AUTH_FAILED) {
            Logger.i(TAG, "Server responded with app authorization failure");
            handleAppNotAuthorized(topActivity);
            return true;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Logger.i(TAG, "Server responded not authorized, showing login.");

            // The 401, 410 and 423 branches act but fall through to return false, so callers of
            // this overload still run their own error handling. `handleStatus(request, error)`
            // catches these three codes before delegating, so it never reaches these branches.
            handleUnauthorized(topActivity);
        } else if (statusCode == HttpURLConnection.HTTP_GONE) {
            if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                AuthenticationManager.Factory.get().logoutClientOnly(topActivity);
            } else {
                Logger.d(TAG, "Response handler ignored 410 response");
            }
        } else if (statusCode == SC_LOCKED) {
            // Passing a null request means nothing is saved and only the lock handling runs.
            handleLocked(topActivity, null);
        }
        return false;
    }

    private IonCommonResponseHandler() {
    }

    /*
     * Loads version information and shows the update required dialog, whose button logs out.
     */
    private static void handleVersionExpired(IonActivity activity) {
        // The progress dialog appears before the version request and is hidden by either callback.
        // Both callbacks show the update-required dialog with this logout listener; on failure the
        // version info passed is null.
        DialogInterface.OnClickListener logoutListener = (dialog, which) -> logoutOnClick(activity, dialog, which);
        // Show the dialog while the request takes place
        activity.getDialogs().showProgressDialog();
        // Make a volley request to version information
        VersionChecker.getVersionInfo(response -> showVersionSucceeded(activity, logoutListener, response),
                error -> showVersionFailed(activity, logoutListener, error));
    }

    /**
     * reset the reauthenticating state to false
     */
    public static void resetReauthenticatingState() {
        reauthenticating = false;
    }

    /*
     * Configures the deprovisioned system message, removes the tenant and logs out.
     */
    private static void handleDeviceNotAuthorized(IonActivity activity) {
        // Reports the deprovision event and stores a system message whose text depends on whether
        // a badge-select screen is showing. It then logs out in a way that depends on the
        // authentication manager's type.
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_DEPROVISION", "SECURITY", null);
        Logger.i(TAG, "DeviceNotAuthorized: begin method");
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        String tenantName = ProvisionedTenant.getDisplayName(tenant);
        AuthenticationManager mgr = IonAuthnApplication.getInstance().getAuthenticationManager();
        String title = activity.getString(R.string.access_deprovisioned_title);
        String okLabel = activity.getString(R.string.access_deprovisioned_ok);
        String message;

        // Badge select screens get their own message
        if ((activity instanceof AccessCodeActivity) ||
                (activity instanceof TenantManagementActivity)) {
            message = activity.getString(R.string.access_deprovisioned_on_badge_select_message, tenantName);
        } else {
            message = activity.getString(R.string.access_deprovisioned_in_app_or_unlock_message, tenantName);
        }

        SystemMessage.configureSystemMessage(title, message, okLabel);

        if (mgr instanceof SSOAuthenticationManager) {
            // With SSO and an existing authentication response, a full SSO logout runs. Otherwise
            // a forced logout against the tenant's region URL runs and the tenant is removed. If
            // no tenant is known in the SSO branch, nothing further happens.
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {

                SSOAuthzManager.Factory.get().logout(activity, true, true);
            } else {
                if (tenant != null) {
                    SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                    ProvisionedTenantStore.remove(tenant);
                }

            }
        } else {
            // For a non-SSO manager, the tenant is removed before the client-only logout.
            ProvisionedTenantStore.remove(tenant);
            mgr.logoutClientOnly(activity);
        }
    }


    private static void handleAppNotAuthorized(IonActivity activity) {
        String title = activity.getString(R.string.application_authorization_title);
        String okLabel = activity.getString(android.R.string.ok);
        String message = activity.getString(R.string.application_authorization_body);
        String logoutLabel = activity.getString(com.ixravio.cameracapture.production.R.string.logout);

        // Existing dialogs are cleaned up first so this error is shown on its own. OK leads to
        // `onAppNotAuthorizedSignIn`, and the logout button logs out and exits the process.
        activity.getDialogs().cleanup();

        DialogInterface.OnClickListener okListener = (dialog, which) -> onAppNotAuthorizedSignIn(activity, dialog, which);
        DialogInterface.OnClickListener logoutListener = (dialog, which) -> logoutAndExitOnClick(activity, dialog, which);

        activity.getDialogs().showError(title, message, okLabel, okListener, logoutLabel, logoutListener, null, null, null);
    }

    /*
     * Saves the request and starts the unlock flow when the session is locked.
     */
    public static synchronized void handleLocked(IonActivity topActivity, CernRequest<?> request) {
        // Works like the request-saving `handleUnauthorized`, but the request may be null and it
        // starts the PIN unlock instead of reauthentication. When the request is null and no flow
        // is running, the list is not replaced, so earlier entries remain.
        Logger.i(TAG, "handleLocked()");

        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
            if (request != null && request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestInterrupted(request);
            }
            if (!reauthenticating) {
                reauthenticating = true;
                if (request != null) {
                    unauthorizedRequests = new ArrayList<>();
                    unauthorizedRequests.add(request);
                }
                originalSessionId = IonSecurityRequestHelper.getSessionId();
                Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
                originalQueue = IonApplication.getInstance().getQueue();

                // The state is switched and unlock started only if the PIN is not already
                // required, so repeated 423s do not restart unlock. With a null activity the state
                // changes but unlock is not started.
                if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.PIN_REQUIRED) {
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
                    if (topActivity != null) {
                        AuthenticationManager.Factory.get().startUnlock(topActivity);
                    }
                }
            } else {
                if (request != null) {
                    unauthorizedRequests.add(request);
                }
            }
        } else {
            Logger.d(TAG, "Response handler ignored 423 response");
        }
    }

    /*
     * Handles a request that failed without a network connection. Non-idempotent requests are kept
     * for a retry from a dialog; tagged idempotent requests are retried once a network is available.
     */
    private static boolean handleNotConnected(IonActivity topActivity, CernRequest<?> request, VolleyError error) {
        // Index 1 is the main message and index 0 is the detail text, matching the argument order
        // of the dialog call below.
        String[] errorMsgs = request.getServerErrorMessage();
        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }

        // If request is not a GET, HEAD, OPTIONS or TRACE then
        if (request.getMethod() != Request.Method.GET
                && request.getMethod() != Request.Method.HEAD
                && request.getMethod() != Request.Method.OPTIONS
                && request.getMethod() != Request.Method.TRACE) {

            // A background non-idempotent request is dropped with false after its listener was
            // told it was interrupted. No toast is shown and no network callback is registered.
            if (request.isBackground()) {
                return false;
            }

            // Keep these requests in a set so that they are all retried at once
            synchronized (notConnectedNonIdempotentRequests) {
                // Non-idempotent requests are not replayed automatically on reconnect. Only the
                // dialog's retry button re-queues them.
                notConnectedNonIdempotentRequests.add(request);
            }

            DialogInterface.OnClickListener onClickListener = (dialog, which) -> retryNotConnectedOnClick(dialog, which);

            // A session delete request gets a plain network error dialog with a retry button
            if (request instanceof IonSessionHelper.DeleteSessionStringRequest) {
                // The cancel/retry dialog is hidden first. The session-delete request then gets a
                // plain network error dialog whose only button is retry.
                topActivity.getDialogs().hideCancelRetryDialog();

                topActivity.getDialogs().showError(topActivity.getString(com.ixravio.cameracapture.production.R.string.network_error_title), topActivity.getString(com.ixravio.cameracapture.production.R.string.network_error_message), null, null, null, null, topActivity.getString(com.ixravio.cameracapture.production.R.string.retry), onClickListener, null);
            } else {
                DialogInterface.OnClickListener ignoreOnClickListener = (dialog, which) -> ignoreNotConnectedOnClick(error, dialog, which);

                // Other non-idempotent requests get the communication error dialog with ignore and
                // retry. Both actions apply to every request in the set when clicked.
                topActivity.getDialogs().showCommunicationErrorDialog(error, ignoreOnClickListener, onClickListener, errorMsgs[1], errorMsgs[0]);
            }
        } else {
            // Tagged requests are retried once a network is available
            if (request.getTag() != null) {
                // Idempotent requests with a tag go into `RequestHelper`'s not-connected list,
                // which the network callback replays. Untagged ones are not kept. In both cases
                // the listener is told the request finished.
                RequestHelper.addNotConnectedRequest(request);
            }

            if (request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestFinished();
            }
        }

        // The callback only drains `RequestHelper`'s not-connected list, never
        // `notConnectedNonIdempotentRequests`. Each request is told it restarted and is added to
        // the application's current queue.
        if (networkCallback == null) {
            final ConnectivityManager connectivityManager =
                    topActivity.getSystemService(ConnectivityManager.class);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    for (CernRequest<?> request : RequestHelper.clearNotConnectedRequests()) {
                        if (request.getCernResponseListener() != null) {
                            request.getCernResponseListener().onRequestRestarted(request);
                        }

                        IonApplication.getInstance().getQueue().add(request);
                    }
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        // The not-connected toast is shown only for foreground requests.
        if (!request.isBackground()) {
            DialogController.showNotConnectedToast(topActivity);
        }

        // Reached for every path except background non-idempotent requests, so the caller skips
        // its own handling.
        return true;
    }

    /*
     * Shows the server error dialog with ignore and retry actions, unless the request is a background request.
     */
    private static synchronized boolean handleServerError(IonActivity topActivity, CernRequest<?> request, VolleyError error) {
        // Synchronized so that adding a failed request and showing the dialog happen together.
        // Background requests are refused because their views may be gone by the time the error
        // arrives.
        CernVolley.logVolleyError("server error", error);
        // Handling server error for background requests does not make sense because the associated views may be gone by then
        if (request.isBackground()) {
            return false;
        }

        // Goes into `RequestHelper`'s failed list. The retry and ignore buttons act on every
        // request in that list at click time.
        RequestHelper.addFailedRequest(request);

        String[] errorMsgs = createDefaultErrorMessage(topActivity, request, error);

        DialogInterface.OnClickListener ignoreOnClickListener = (dialog, which) -> ignoreFailedOnClick(error, dialog, which);
        DialogInterface.OnClickListener retryOnClickListener = (dialog, which) -> retryFailedOnClick(dialog, which);

        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }

        topActivity.getDialogs().showServerErrorDialog(ignoreOnClickListener, retryOnClickListener, errorMsgs[1], errorMsgs[0]);

        return true;
    }

    /**
     * Fills any empty entries of the request's message array in place and returns that same array.
     * For example, status 500, error message "timeout" and a correlation header of "abc" produce
     * detail "500 : timeout\nCorrelation ID : abc". If the error message is null this becomes "500
     * : " followed by the correlation line.
     */
    public static String[] createDefaultErrorMessage(IonActivity topActivity, CernRequest<?> request, VolleyError error) {
        String[] errorMsgs = request.getServerErrorMessage();

        // Calling `isEmpty` requires both entries of the array to be non-null.
        if (errorMsgs[1].isEmpty()) {
            errorMsgs[1] = topActivity.getString(com.ixravio.cameracapture.production.R.string.server_error_message, topActivity != null ? AppUtils.getAppName(topActivity) : "");
        }

        if (errorMsgs[0].isEmpty()) {
            StringBuffer buffer = new StringBuffer();

            if (error != null) {
                if (error.networkResponse != null) {
                    buffer.append(error.networkResponse.statusCode);
                    buffer.append(" : ");
                }
                buffer.append(error.getMessage() != null ? error.getMessage() : "");
            }

            // Null headers skip the correlation line. If the header is absent, `Map.get` returns
            // null and `StringBuffer` appends the text "null".
            if (request.getHeaders() != null) {
                buffer.append(CORRELATION_ID);
                buffer.append(request.getHeaders().get("Ixravio-Correlation-ID"));
            }

            errorMsgs[0] = buffer.toString();
        }
        return errorMsgs;
    }

    /**
     * The filter for `cancelAll` in `clearUnauthorizedState`. It returns true for every request,
     * so the whole remembered queue is cancelled.
     */
    private static boolean shouldCancel(Request<?> request) {
        return true;
    }

    /**
     * OK button of the app-not-authorized dialog. With a tenant it forces an SSO logout at the
     * tenant's region URL; without one it reports an event and exits the process.
     */
    static void onAppNotAuthorizedSignIn(IonActivity activity, DialogInterface dialog, int which) {
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant != null) {
            SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
        } else {
            OrionEventReporterFactory.getInstance().reportEvent("TENANT_NULL_APP_UNAUTHORIZED", "SECURITY", null);
            logoutClientAndExit(activity);
        }
    }

    static void logoutAndExitOnClick(IonActivity topActivity, DialogInterface dialog, int which) {
        logoutClientAndExit(topActivity);
    }

    /**
     * Clears the auto-login flag, logs out on the client, then ends the process with status 0.
     */
    private static void logoutClientAndExit(IonActivity topActivity) {
        IonAuthnHelper.attemptAutoLogin = false;
        AuthenticationManager.Factory.get().logoutClientOnly(topActivity);
        System.exit(0);
    }

    static void logoutOnClick(IonActivity topActivity, DialogInterface dialog, int which) {
        AuthenticationManager.Factory.get().logoutClientOnly(topActivity);
    }

    /**
     * Copies the set and clears it under the lock, so retrying or failing runs outside the lock.
     * Failures that arrive during a retry then land in the emptied set.
     */
    private static Collection<CernRequest<?>> getAndClearNotConnectedNonIdempotentRequests() {
        synchronized (notConnectedNonIdempotentRequests) {
            List<CernRequest<?>> notConnectedList = new ArrayList<>(notConnectedNonIdempotentRequests);
            notConnectedNonIdempotentRequests.clear();
            return notConnectedList;
        }
    }

    /**
     * Retry button of the not-connected dialogs. Each saved request is told it restarted and is
     * added to the current application queue.
     */
    static void retryNotConnectedOnClick(DialogInterface dialog, int which) {
        for (CernRequest<?> request : getAndClearNotConnectedNonIdempotentRequests()) {
            if (request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestRestarted(request);
            }

            IonApplication.getInstance().getQueue().add(request);
        }
    }

    /**
     * Every saved request receives an `IgnoredServerError` built from the clicked dialog's error.
     * `handleStatus` returns false for it at the `instanceof` check. Cancelled requests are
     * skipped.
     */
    static void ignoreNotConnectedOnClick(VolleyError error, DialogInterface dialog, int which) {
        for (CernRequest<?> request : getAndClearNotConnectedNonIdempotentRequests()) {
            // Deliver an IgnoredServerError so that the common error handling is bypassed.
            if (!request.isCanceled()) {
                request.deliverError(new IgnoredServerError(error.networkResponse, error));
            }
        }
    }

    /**
     * Retry button of the server error dialog. It drains `RequestHelper`'s failed list and
     * re-queues each request after notifying its listener.
     */
    static void retryFailedOnClick(DialogInterface dialog, int which) {
        for (CernRequest<?> request : RequestHelper.clearFailedRequests()) {
            if (request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestRestarted(request);
            }
            IonApplication.getInstance().getQueue().add(request);
        }
    }

    /**
     * Ignore button of the server error dialog. It delivers an `IgnoredServerError` to each
     * uncancelled failed request, the same way `ignoreNotConnectedOnClick` does.
     */
    static void ignoreFailedOnClick(VolleyError error, DialogInterface dialog, int which) {
        for (Request<?> request : RequestHelper.clearFailedRequests()) {
            // Deliver an IgnoredServerError so that the common error handling is bypassed.
            if (!request.isCanceled()) {
                request.deliverError(new IgnoredServerError(error.networkResponse, error));
            }
        }
    }

    /**
     * Hides the progress dialog opened by `handleVersionExpired`. The dialog is made
     * non-cancelable, so it can only be closed through the logout listener.
     */
    static void showVersionSucceeded(IonActivity topActivity, DialogInterface.OnClickListener listener, CernResponse response) {
        // Hide the progress dialog
        if (topActivity.getDialogs() != null) {
            topActivity.getDialogs().hideProgressDialog();
        }
        // The response data is assumed to be a `VersioningResponse`. Any other type throws
        // `ClassCastException`.
        VersioningResponse versionInfo = (VersioningResponse) response.data;
        VersionChecker.showUpdateRequiredDialog(topActivity, topActivity, false, versionInfo, listener).setCancelable(false);
    }

    static void showVersionFailed(IonActivity topActivity, DialogInterface.OnClickListener listener, VolleyError error) {
        Logger.e(TAG, "Failed to retrieve version information", error);
        // Hide the progress dialog
        if (topActivity.getDialogs() != null) {
            topActivity.getDialogs().hideProgressDialog();
        }

        // The update dialog is still shown when the version request fails, just with null version
        // info.
        VersionChecker.showUpdateRequiredDialog(topActivity, topActivity, false, null, listener).setCancelable(false);
    }

    /*
     * Retries the requests saved while unauthorized if login succeeded with the same session ID,
     * otherwise cancels them.
     */
    public static void handleUnauthorizedLoginResult(Context context, boolean success) {
        // The saved list is swapped out first, so requests saved after this point start a new
        // list. For example, after r1 and r2 were saved under session S: failure cancels both and
        // clears state; success with session S re-queues both; success with session T cancels
        // both, clears state and relaunches the main activity.
        List<CernRequest<?>> requests = unauthorizedRequests;
        unauthorizedRequests = new ArrayList<>();

        if (!success) {
            Logger.i(TAG, "handleUnauthorizedLoginResult - login failed. clearing requests, logging out.");
            for (CernRequest<?> request : requests) {
                if (request != null) {
                    Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + request);
                    request.cancel();
                }
            }

            clearUnauthorizedState();


        } else {
            String currentSessionId = IonSecurityRequestHelper.getSessionId();
            // If no session ID was recorded, the comparison fails, so the requests are cancelled
            // as if the session had changed.
            if (originalSessionId != null && originalSessionId.equals(currentSessionId)) {
                // Only the flag is reset here. `originalQueue` and `originalSessionId` keep their
                // values.
                reauthenticating = false;
                Logger.i(TAG, "handleUnauthorizedLoginResult - same session ID, running unauthorized requests again");
                for (CernRequest<?> request : requests) {
                    if (request.getCernResponseListener() != null) {
                        request.getCernResponseListener().onRequestRestarted(request);
                    }
                    IonApplication.getInstance().getQueue().add(request);
                }
            } else {
                Logger.i(TAG, "handleUnauthorizedLoginResult - different session ID, ignoring previous unauthorized requests");
                for (CernRequest<?> request : requests) {
                    if (request != null) {
                        Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + request);
                        request.cancel();
                    }
                }
                // The state, including the remembered queue, is cleared before the session-reset
                // event is reported and the main activity is relaunched fresh.
                clearUnauthorizedState();
                OrionEventReporterFactory.getInstance().reportEvent("SECURITY_SESSION_RESET", "SECURITY", null);

                IonAuthnHelper.launchMainActivity(context, true);
            }

        }
    }

    /**
     * Synchronized with the handlers that start flows. It resets the flag and list, cancels every
     * request in the remembered queue through `shouldCancel`, and forgets the queue and session
     * ID.
     */
    public static synchronized void clearUnauthorizedState() {
        reauthenticating = false;
        unauthorizedRequests = new ArrayList<>();

        // Cancel requests that were running before we got the unauthorized/locked state.
        if (originalQueue != null) {
            originalQueue.cancelAll(IonCommonResponseHandler::shouldCancel);
            originalQueue = null;
        }
        originalSessionId = null;
    }

}
