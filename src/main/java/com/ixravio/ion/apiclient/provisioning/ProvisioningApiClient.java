/*
 * Builds and queues the Volley requests that find the region for an access code, validate it,
 * claim it to provision a tenant, and deprovision a tenant. Each request method builds its URL
 * from IonSecurityRequestHelper and adds the request through the given IonRequestContext. Both
 * nested request classes parse a response into an AccessCodeResponse, which holds the typed body
 * on success or a CredentialError otherwise. A 422 during provisioning forces a logout.
 * Deprovisioning failures delete the session, clear cookies and show a dialog on the current
 * IonActivity. The dialog's buttons lead back through the two click listener classes to the static
 * dismiss handlers here.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ProvisioningApiClient {
    /**
     * Log tag, shared with the nested request classes and returned by getTag.
     */
    private static final String TAG = ProvisioningApiClient.class.getSimpleName();

    /**
     * Keys for the JSON request bodies; IDSP and KADOS_DEVICE_ID also serve as query parameter
     * names in the deprovision URL.
     */
    private static final String ACCESS_CODE = "access_code";
    private static final String IDSP = "idsp";
    private static final String IDSP_DESCRIPTION = "idspDescription";
    private static final String DEVICE_NAME = "device_name";
    private static final String TENANT_ID = "tenantId";
    private static final String REGION_ID = "regionId";
    private static final String PROD = "prod";
    /**
     * TYPE is a value, not a key: getTenantCredentials sends it under the key held in
     * VERSION_TYPE.
     */
    private static final String TYPE = "id";
    private static final String VERSION_TYPE = "type";
    private static final String PROVISION_DEVICE_ID = "provisionDeviceIdentifier";
    /**
     * Names both a JSON body field in claimAccessCode and a query parameter in deprovisionTenant.
     */
    public static final String KADOS_DEVICE_ID = "kados_device_id";
    private static final String TENANT_COLOR = "tenantColor";
    private static final String TENANT_DISPLAY = "tenantDisplay";
    private static final String TENANT_DOMAIN = "tenantDomain";
    private static final String IS_SSO_POSSIBLE = "is_sso_possible";

    /**
     * Attempt to provision a tenant based on given tenant credentials.
     *
     * @param credential     Credentials necessary to provision a tenant.
     * @param listener       Response listener.
     * @param volleyExecutor Request context.
     * @param prod           Is this the production or non-production environment?
     * @param regionId       The region ID that produced the tenant credential.
     */
    public static IonJsonRequest<AccessCodeResponse> claimAccessCode(final TenantCredential credential,
                                                                     CernResponseListener<CernResponse<AccessCodeResponse>> listener,
                                                                     IonRequestContext volleyExecutor,
                                                                     boolean prod, String regionId) {
        // The base URL depends on the environment and region passed in. encodedPath then replaces
        // whatever path the base URL had.
        Uri.Builder builder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prod, regionId)).buildUpon();
        String url = builder.encodedPath("api/v2/access/authorize")
                .build()
                .toString();

        JsonObject body = new JsonObject();
        body.addProperty(ACCESS_CODE, credential.accessCode);
        // The device ID comes from device storage rather than from the credential, so the claim
        // always carries this device's stored ID next to the credential fields.
        body.addProperty(KADOS_DEVICE_ID, DeviceStorageUtil.getDeviceId());
        body.addProperty(IDSP, credential.idsp);
        // prod is sent as a JSON boolean taken from the credential; the prod parameter only picks
        // the URL.
        body.add(PROD, new JsonPrimitive(credential.prod));
        body.addProperty(REGION_ID, credential.regionId);
        body.addProperty(TENANT_ID, credential.tenantId);
        body.addProperty(PROVISION_DEVICE_ID, credential.id);
        body.addProperty(IDSP_DESCRIPTION, credential.idspDescription);
        String color = credential.tenantColor;
        // The color is always sent as an ARGB int. A missing credential color falls back to the
        // DomainBlue resource. A present one must be in a form Color.parseColor accepts, or it
        // throws IllegalArgumentException. For example, "#FF0000" gives -65536.
        body.addProperty(TENANT_COLOR, color == null ? volleyExecutor.getIonContext().getColor(R.color.DomainBlue) : Color.parseColor(color));
        body.addProperty(TENANT_DISPLAY, credential.tenantDisplay);
        body.addProperty(TENANT_DOMAIN, credential.tenantDomain);
        body.addProperty("os", "android");

        // AccessCodeResponse.class goes to the base request as the declared response class.
        // ClaimAccessCodeResponse.class is the type Gson parses a 200 body into.
        ProvisioningJsonRequest<AccessCodeResponse> request = new ProvisioningJsonRequest<AccessCodeResponse>(
                "Claim access Code", Request.Method.POST, url, listener, body.toString().getBytes(Charsets.UTF_8),
                AccessCodeResponse.class, ClaimAccessCodeResponse.class, volleyExecutor.getIonContext());
        // Caching is off, so every call reaches the server instead of reusing a stored response.
        request.setShouldCache(false);
        request.addHeader("Content-Type", "application/json");
        // The context queues the request, and its return value is passed back to the caller.
        return volleyExecutor.addRequest(request);
    }

    /**
     * Attempt to deprovision a tenant
     *
     * @param listener       Response listener.
     * @param volleyExecutor Request context.
     * @param tenant         Credentials necessary to deprovision a tenant.
     */
    public static CernJsonRequest<AccessCodeResponse> deprovisionTenant(
            final CernResponseListener<CernResponse<AccessCodeResponse>> listener,
            IonRequestContext volleyExecutor,
            ProvisionedTenant tenant) {

        // The URL uses the stored tenant's own environment and region. The idsp and device ID go
        // in as query parameters because the DELETE request is built with a null body.
        Uri.Builder builder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon();
        String url = builder.encodedPath("api/v2/access/deauthorize")
                .appendQueryParameter(IDSP, tenant.idsp)
                .appendQueryParameter(KADOS_DEVICE_ID, DeviceStorageUtil.getDeviceId())
                .build()
                .toString();

        // The caller's listener is wrapped. No-content success, errors and completion are
        // forwarded to it. Any other parsed response does not reach the caller's onResponse; it is
        // turned into a session delete and an error dialog instead.
        DeprovisioningJsonRequest<AccessCodeResponse> request = new DeprovisioningJsonRequest<AccessCodeResponse>(
                url, new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {

            @Override
            public void onNoContent(CernResponse<AccessCodeResponse> response) {
                Logger.d(TAG, "Successful deprovision");
                // listener may be null, and every forwarding call in this wrapper checks for that.
                if (listener != null) {
                    listener.onNoContent(response);
                }
            }

            @Override
            public void onResponse(CernResponse<AccessCodeResponse> response) {
                // A parsed response that was not delivered as no-content lands here. For any
                // status other than 204, parseResponseBody has already stored a CredentialError in
                // response.data for the dialog below.
                Logger.d(TAG, "Deprovision expecting onNoContent status code: statusCode = " + response.statusCode);

                // on deprovision error, delete session explicitly and clear all cookies
                IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(
                        new CernResponseListenerImpl<CernResponse<String>>() {
                            // The dialog waits for deleteSession to finish, so it appears only
                            // after that call completes. The caller then hears of the failure
                            // through onErrorResponse(null) when a dialog button is pressed.
                            @Override
                            public void onRequestFinished() {
                                // shows the error dialog for the returned error code
                                routeDeprovisioningError(response.data.getCredentialErrorResponse(), listener);
                            }
                        }
                );
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }

            @Override
            public void onRequestFinished() {
                if (listener != null) {
                    listener.onRequestFinished();
                }
            }

        }, AccessCodeResponse.class, volleyExecutor.getIonContext());

        request.setShouldCache(false);
        return volleyExecutor.addRequest(request);
    }

    /**
     * Based on the access code, determine the region for the tenant
     *
     * @param accessCode       Access Code added by the user
     * @param prod             Is this the production or non-production environment?
     * @param listener Response Listener
     * @param volleyExecutor   Request context
     */
    public static IonJsonRequest<AccessCodeResponse> discoverRegionForAccessCode(String accessCode, boolean prod,
                                                                                 CernResponseListener<CernResponse<AccessCodeResponse>> listener,
                                                                                 IonRequestContext volleyExecutor) {
        // Region discovery starts from the environment's default base URL, since no region is
        // known yet.
        Uri.Builder builder = Uri.parse(IonSecurityRequestHelper.getDefaultBaseUrl(prod)).buildUpon();
        // appendPath encodes the access code as a single path segment, so a space becomes %20 and
        // a slash cannot add another segment.
        String url = builder.encodedPath("/api/v2/access/region")
                .appendPath(accessCode)
                .build()
                .toString();

        // A GET with a null body. A 200 body is parsed as a JSON array into
        // ArrayList<RegionCheckAccessCodeResponse>, held inside the AccessCodeResponse.
        ProvisioningJsonRequest<AccessCodeResponse> request = new ProvisioningJsonRequest<AccessCodeResponse>(
                "Check Region for access Code", Request.Method.GET, url, listener, null, AccessCodeResponse.class,
        new TypeToken<ArrayList<RegionCheckAccessCodeResponse>>(){}.getType(), volleyExecutor.getIonContext());
        request.setShouldCache(false);
        return volleyExecutor.addRequest(request);
    }

    /**
     * Using the provided access code, retrieve tenant credentials via Http POST.
     *
     * @param accessCode     A string representing the access code to retrieve credentials.
     * @param listener       Response listener.
     * @param volleyExecutor Request context.
     */
    public static CernJsonRequest<AccessCodeResponse> getTenantCredentials(final String accessCode,
                                                                           CernResponseListener<CernResponse<AccessCodeResponse>> listener,
                                                                           IonRequestContext volleyExecutor) {
        try {
            // The stored tenant supplies the environment and region. Without a tenant, nothing is
            // sent: the failure is reported and null is returned.
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            JsonObject body = new JsonObject();
            body.addProperty(ACCESS_CODE, accessCode);
            // The device name is URL-encoded before it goes into the JSON, so spaces become '+'.
            // For example, manufacturer "A" and model "B 2" give "A+B+2". This is the only call in
            // the try block that can throw UnsupportedEncodingException.
            body.addProperty(DEVICE_NAME, URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8"));
            body.addProperty(VERSION_TYPE, TYPE);
            body.addProperty("os", "android");

            if (tenant != null) {
                Uri.Builder builder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon();
                String url = builder.encodedPath("api/v2/access/validate")
                        .build()
                        .toString();

                Logger.d(TAG, url);
                // A 200 body is parsed as a TenantCredential; the anonymous TypeToken yields that
                // Type for Gson.
                ProvisioningJsonRequest<AccessCodeResponse> request = new ProvisioningJsonRequest<AccessCodeResponse>(
                        "Validate device and access code", Request.Method.POST, url, listener,
                        body.toString().getBytes(Charsets.UTF_8), AccessCodeResponse.class,
                        new TypeToken<TenantCredential>() {
                        }.getType(),
                        volleyExecutor.getIonContext());
                request.setShouldCache(false);

                return volleyExecutor.addRequest(request);
            } else {
                // No tenant means no region URL, so the failure goes to the listener as a
                // ParseError. Here listener must be non-null.
                Logger.e(TAG, "Tenant is unexpectedly null");
                Throwable t = new Throwable("Tenant is unexpectedly null");
                OrionEventReporterFactory.getInstance().reportException(t, null);
                listener.onErrorResponse(new ParseError(t));
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure takes the same path: it is logged, reported, handed to the
            // listener as a ParseError, and then the method falls through to return null.
            Logger.e(TAG, "Unsupported encoding exception", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
            listener.onErrorResponse(new ParseError(e));
        }
        // Reached only after an error was delivered to the listener, so a null return means no
        // request was queued.
        return null;
    }

    // HTTP status, transaction errors
    public static class ProvisioningJsonRequest<T> extends IonJsonRequest<T> {
        private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";
        /**
         * Target type for a 200 body. It is a Type rather than a Class, so generic lists such as
         * ArrayList<RegionCheckAccessCodeResponse> keep their element type.
         */
        private final Type responseObjectType;

        public ProvisioningJsonRequest(String tag, int httpMethod, String url,
                                        CernResponseListener<CernResponse<T>> responseListener, byte[] body,
                                        Class<T> responseObjectClazz, Type responseObjectType, Context context) {
            super(tag, httpMethod, url, responseListener, body, responseObjectClazz, context);
            this.responseObjectType = responseObjectType;
        }

        /**
         * 410 goes straight to the error listener and reaches the base class handling only when
         * there is no listener. 422 forces a logout against the current tenant's region, whose
         * return shows the error dialog; when no logout can be forced, the 422 is passed on
         * through the base class handling. Every other
         * status, and a failure with no network response, uses the base class handling.
         */
        @Override
        public void deliverError(VolleyError error) {
            // 410 Gone
            // 422 Unprocessable Entity
            if (error.networkResponse != null) {
                int status = error.networkResponse.statusCode;
                switch (status) {
                    case HttpURLConnection.HTTP_GONE:
                        Logger.i(TAG, "410 status encountered during provisioning request");
                        // The break sits inside the if, so super.deliverError runs only when
                        // errorListener is null.
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                            break;
                        }
                        super.deliverError(error);
                        break;
                    case 422:
                        Logger.i(TAG, "422 status encountered during provisioning request");

                        // The forced logout runs only when the request URL is set, has a last path
                        // segment, and a provisioned tenant exists. Otherwise the error is passed
                        // on, so the listener is not left waiting.
                        boolean forcedLogout = false;
                        if (getUrl() != null) {
                            Uri uri = Uri.parse(getUrl());
                            if (uri.getLastPathSegment() != null) {

                                // Force logout against the current tenant's region
                                ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
                                if (tenant != null) {
                                    // The logout runs on whichever IonActivity is current. It
                                    // targets the stored tenant's region URL, not the URL of the
                                    // failed request.
                                    SSOLoginManager.startForceLogout(IonActivity.getCurrentIONBaseActivity(), IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                                    forcedLogout = true;
                                }
                            }
                        }
                        if (!forcedLogout) {
                            super.deliverError(error);
                        }
                        break;
                    default:
                        super.deliverError(error);
                }
            } else {
                super.deliverError(error);
            }
        }

        /**
         * Declares UTF-8 JSON, which matches the bodies that claim and validate encode with
         * Charsets.UTF_8.
         */
        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }

        @Override
        public T parseResponseBody(NetworkResponse response) throws VolleyError {
            T parsedGSON = null;

            try {
                // The wrapper always records the HTTP status, whatever the body holds.
                final AccessCodeResponse<T> accessCodeResponse = new AccessCodeResponse<T>(response.statusCode);
                Gson gson = new Gson();
                // The charset comes from the Content-Type header. UTF-8, JSON's own encoding, is
                // used when the header names none, and the body bytes are decoded with it.
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                // Only 200 counts as success here. Any other status that reaches parsing, such as
                // 201, is read as a CredentialError instead.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    parsedGSON = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response.data), charset), responseObjectType);
                    accessCodeResponse.setResponseObject(parsedGSON);
                } else {
                    accessCodeResponse.setCredentialErrorResponse(gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response.data), charset), CredentialError.class));
                }

                // The cast is unchecked. It holds because every caller here builds this request
                // with T as AccessCodeResponse.
                return (T)accessCodeResponse;

            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                // A bad charset name or malformed JSON is logged, reported and rethrown as a
                // ParseError, so the request fails instead of delivering a partly filled wrapper.
                Logger.e(TAG, e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
                throw new ParseError(e);
            }
        }

        /**************************************************************
         * Class/methods for unprocessable entity (422) error dialog
         **************************************************************/

        /*
             Respond to clicks on the unprocessable entity error dialog
        */
        public static void onUnprocessableEntityDismissed(IonActivity activity, final DialogInterface dialog, final int which) {
            // Entry point that ErrorDialogClickListener uses when actionType is 0.
            dismissUnprocessableEntity(activity, dialog, which);
        }

        /*
             Show the error dialog for an unprocessable entity response and delete the session
        */
        private static void handleUnprocessableEntity(final IonActivity activity, final String accessCode) {
            Logger.i(TAG, "UnprocessableEntity: begin method");
            String title = activity.getString(com.ixravio.ion.security.R.string.access_code_error);
            String retryString = activity.getString(R.string.retry);
            String cancelString = activity.getString(android.R.string.cancel);
            String message = activity.getString(com.ixravio.ion.security.R.string.access_code_intended_for_another_user_message, accessCode);

            // Dialogs already on the activity are cleaned up first, so this retry/cancel dialog
            // does not stack on an older one.
            if (activity.getDialogs() != null) {
                activity.getDialogs().cleanup();
            }

            // Both buttons share this listener with actionType 0, so either one leads to
            // dismissUnprocessableEntity.
            ErrorDialogClickListener dismissRetryListener = new ErrorDialogClickListener(0, activity);

            if (activity.getDialogs() != null) {
                activity.getDialogs().showError(title, message, null, null, cancelString, dismissRetryListener, retryString, dismissRetryListener);
            }
            // The session is deleted with a null listener, so nothing waits on its outcome.
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }

        private static void dismissUnprocessableEntity(final IonActivity activity, final DialogInterface dialog, final int which) {
            dialog.dismiss();
            // Only an SSOLoginActivity is closed, with result code 2 and its own intent. Any other
            // activity just loses the dialog.
            if (activity instanceof SSOLoginActivity) {
                activity.setResult(2, activity.getIntent());
                activity.finish();
            }
        }
    }

    /*
         Respond to clicks on the deprovisioning error dialog
    */
    public static void onErrorDialogDismissed(CernResponseListener listener, final DialogInterface dialog, final int which) {
        // Entry point that ErrorDialogClickListener uses for any actionType other than 0.
        dismissAndReportError(listener, dialog, which);
    }

    public static String getTag() {
        return TAG;
    }

    /**************************************************************
     * Class/methods for deprovisioning
     **************************************************************/

    public static class DeprovisioningJsonRequest<T> extends IonJsonRequest<T> {

        public DeprovisioningJsonRequest(String url, CernResponseListener<CernResponse<T>> listener,
                                          Class<T> responseClass, Context context) {
            // Fixed as a DELETE with a null body and the tag "Deprovision Tenant"; only the URL,
            // listener, response class and context vary.
            super("Deprovision Tenant", Request.Method.DELETE, url, listener, null, responseClass, context);
        }

        /*
             Respond to clicks on the deprovisioning error dialog
        */
        public static void onDeprovisionErrorDismissed(final DialogInterface dialog, final int which) {
            dismissDeprovisionError(dialog, which);
        }

        /**
         * Runs handleDeprovisioningError on the given request. deliverError calls it from each
         * deleteSession callback.
         */
        public static void deliverDeprovisioningError(DeprovisioningJsonRequest request, VolleyError error) {
            request.handleDeprovisioningError(error);
        }

        /*
             Handle the deprovisioning error
        */
        private void handleDeprovisioningError(VolleyError error) {
            // Session state and cookies are cleared before any status check, so they are cleared
            // for every failure, including those passed to super.deliverError.
            IonSessionUtils.clear(IonApplication.getInstance());
            CernVolley.clearSessionCookie(IonApplication.getInstance());
            CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

            NetworkResponse networkResponse = error.networkResponse;
            // Only a 401 gets a dialog. Any other status, and a failure with no network response,
            // goes to the base class.
            if (networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A non-empty 401 body selects the unauthorized message with a single OK button.
                // An empty body selects the generic message with Retry and Cancel. For example, a
                // 401 with a 20-byte body shows the unauthorized text and no Cancel button.
                boolean unauthorized = networkResponse.data.length > 0;
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                String title = null;
                int messageId = unauthorized ? com.ixravio.ion.security.R.string.access_deprovision_error_unauthorized : com.ixravio.ion.security.R.string.access_deprovision_error_message;
                String retryButton = activity.getString(unauthorized ? android.R.string.ok : R.string.retry);
                String cancelButton = activity.getString(android.R.string.cancel);

                if (activity.getDialogs() != null) {
                activity.getDialogs().cleanup();
                }

                // Both buttons share this listener, which only dismisses the dialog; no button
                // resends the request.
                DeprovisionDismissListener dismissListener = new DeprovisionDismissListener();

                if (activity.getDialogs() != null) {
                    activity.getDialogs().showError(title, activity.getString(messageId), null, null, unauthorized ? null : cancelButton,
                            unauthorized ? null : dismissListener, retryButton, dismissListener);
                }
            } else {
                super.deliverError(error);
            }
        }

        private static void dismissDeprovisionError(final DialogInterface dialog, final int which) {
            dialog.dismiss();
        }

        /**
         * Every transport error first deletes the session and then handles the original error. All
         * three deleteSession callbacks run the same handler, whatever deleteSession's outcome.
         */
        @Override
        public void deliverError(VolleyError error) {
            // on deprovision error, delete session and clear all cookies
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(
                    new CernResponseListenerImpl<CernResponse<String>>() {
                        @Override
                        public void onNoContent(CernResponse<String> response) {
                            Logger.d(TAG, "deleteSession onNoContent: statusCode = " + response.statusCode);
                            deliverDeprovisioningError(DeprovisioningJsonRequest.this, error);
                        }

                        @Override
                        public void onResponse(CernResponse<String> response) {
                            Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
                            deliverDeprovisioningError(DeprovisioningJsonRequest.this, error);
                        }

                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Logger.d(TAG, "deleteSession onErrorResponse");
                            deliverDeprovisioningError(DeprovisioningJsonRequest.this, error);
                        }
                    }
            );
        }

        @Override
        public T parseResponseBody(NetworkResponse response) throws VolleyError {
            T result = null;
            try {
                AccessCodeResponse<T> accessCodeResponse = new AccessCodeResponse<T>(response.statusCode);
                Gson gson = new Gson();
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");

                // A 204 leaves the wrapper holding only its status. Any other status parses the
                // body as a CredentialError, which deprovisionTenant's onResponse then routes to
                // the error dialog.
                switch (response.statusCode) {
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        // no-op if response is 204
                        break;

                    default:
                        accessCodeResponse.setCredentialErrorResponse(gson.fromJson(
                                new InputStreamReader(new ByteArrayInputStream(response.data), charset),
                                CredentialError.class));
                }

                result = (T) accessCodeResponse;

            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                Logger.e(TAG, e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
                throw new ParseError(e);
            }
            return result;
        }

    }

    /**
     * Entry point for deprovisionTenant's onResponse, called once deleteSession has finished.
     */
    public static void routeDeprovisioningError(CredentialError error, CernResponseListener listener) {
        handleDeprovisioningErrorCode(error, listener);
    }

    /**
     * Clear the session and display an error dialog for the given error.
     * Reports an error to the listener when dismissed.
     */
    private static void handleDeprovisioningErrorCode(CredentialError error, CernResponseListener listener) {
        // A missing CredentialError maps to -1, which matches no case in translateErrorCode and so
        // gives the generic server error text. A present one must carry numeric text, since
        // Integer.parseInt throws otherwise. For example, "202" gives 202 and the unauthorized
        // message.
        final int errorCode = (error != null) ? Integer.parseInt(error.getErrorCode()) : -1;

        // Local session state and cookies are cleared here before the dialog appears, whatever
        // deleteSession did.
        IonSessionUtils.clear(IonApplication.getInstance());
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

        IonActivity activity = IonActivity.getCurrentIONBaseActivity();
        // accessCode is null here; it only feeds the messages for codes 101 to 105.
        String message = ProvisioningApiClient.translateErrorCode(activity, errorCode, null);

        String retryButton = activity.getString(android.R.string.ok);
        String cancelButton = activity.getString(android.R.string.cancel);
        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }

        // actionType 1 routes both buttons to onErrorDialogDismissed, so either one dismisses the
        // dialog and then calls listener.onErrorResponse(null).
        ErrorDialogClickListener dismissRetryListener = new ErrorDialogClickListener(1, listener);

        if (activity.getDialogs() != null) {
            activity.getDialogs().showError(null, message, null, null, cancelButton, dismissRetryListener, retryButton, dismissRetryListener);
        }
    }

    /**
     * On this path the caller learns of the deprovision failure with a null VolleyError, so its
     * onErrorResponse must accept null.
     */
    private static void dismissAndReportError(CernResponseListener listener, final DialogInterface dialog, final int which) {
        dialog.dismiss();
        if (listener != null) {
            listener.onErrorResponse(null);
        }
    }

    /**
     * Maps a server error code to a localized message. accessCode fills a placeholder only in the
     * 101 to 105 messages, and codes 201 and 301 share one message. Any unlisted code, including
     * -1, gives the generic server error that names the app.
     */
    public static String translateErrorCode(IonActivity activity, int errorCode, String accessCode) {
        String message = null;
        switch (errorCode) {
            case 0: // invalid transaction
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_0_transaction_invalid);
                break;
            case 1: // required fields are missing
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_1_transaction_missing_fields);
                break;
            case 2: // some authentication problem
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_2_authentication);
                break;
            case 3: // some authorization problem
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_3_authorization);
                break;
            case 101: /* invalid access code */
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_not_valid_message, accessCode);
                break;
            case 102: // access code already claimed
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_already_claimed_message, accessCode);;
                break;
            case 103: // Expired access code
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_expired_message, accessCode);;
                break;
            case 104: // Revoked access code
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_revoked_message, accessCode);;
                break;
            case 105: // Intended for another user
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_intended_for_another_user_message, accessCode);;
                break;
            case 201:
            case 301: // nonexistent device
                message = activity.getString(com.ixravio.ion.security.R.string.access_code_nonexistent_device);
                break;
            case 202: // deprovisioning unauthorized
                message = activity.getString(com.ixravio.ion.security.R.string.access_deprovision_error_unauthorized);
                break;
            default:
                message = activity.getString(R.string.server_error_message, AppUtils.getAppName(activity));
                break;
        }
        return message;
    }

}
