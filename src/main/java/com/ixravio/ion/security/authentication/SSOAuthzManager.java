package com.ixravio.ion.security.authentication;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

/**
 * Handles authorization related interactions with SSO.
 */
public class SSOAuthzManager  {
    private static final String TAG = SSOAuthzManager.class.getSimpleName();
    private static final String SESSION_ID_PROPERTY = "session_id";
    /**
     * Created on the first getAuthzManager call and reused after that; Factory.get returns the
     * same instance.
     */
    static SSOAuthzManager authzManager;

    /**
     * Prototype: /session-api/v2/slo
     * POST
     * Parameters:
     *  - Content-Type: application/json
     *  - Body: json object with a ”session_id” property at top level
     * Response:
     *  - a "result" property; "browser_required" comes with a "logout_url" to be opened in a browser.
     * The URL is constructed using the authorization base url of the session response,
     * plus the relative path listed above.
     */

    // Logout request parameters
    static final String AUTHZ_LOGOUT_URL = "/session-api/v2/slo";
    /**
     * Static, so it is shared by every instance. It is set at the start of each logout and cleared
     * only by finishLoggingOut, never by the response listener.
     */
    private static boolean isLoggingOut = false;

    /**
     * Logout the user's provisioned tenant.
     * @param ionActivity that is currently being displayed. Pass null if logging out from a non-iON Activity.
     */
    public void logout(IonActivity ionActivity, boolean removeFromStorage) {
        // Defaults refreshUser to true, which becomes the listener's logoutClient flag.
        logout(ionActivity, removeFromStorage, true);
    }

    /**
     * The flag is raised before anything else, so isLoggingOut() is true even when no request is
     * sent. A session that lacks the authz URI or the session id falls back to force logout. With
     * no tenant either, nothing more happens and the flag stays set.
     */
    public void logout(IonActivity ionActivity, boolean removeFromStorage, boolean refreshUser) {
        isLoggingOut = true;
        final AuthnResponse session = IonAuthnSessionUtils.getAuthnResponse();
        if (session != null && session.getAuthzURI() != null && session.getSessionId() != null) {
            String logoutUrl = Uri.parse(session.getAuthzURI())
                    .buildUpon()
                    .encodedPath(AUTHZ_LOGOUT_URL)
                    .build()
                    .toString();

            JsonObject body = new JsonObject();
            // Produces a body such as {"session_id":"abc"}.
            body.addProperty(SESSION_ID_PROPERTY, session.getSessionId());

            IonApplication application = IonApplication.getInstance();
            CernRequest<JsonObject> request;
            request = new CernJsonRequest<JsonObject>(Request.Method.POST, logoutUrl,
                    new LogoutResponseListener(ionActivity, removeFromStorage, refreshUser), body.toString().getBytes(Charsets.UTF_8),
                    JsonObject.class, application) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            // Accept header for the SSO logout call
            request.getHeaders().put("Accept", "*/*");
            // Queued asynchronously. Tenant removal and client logout happen later in the
            // listener, not before this method returns.
            application.getQueue().add(request);
        }
        else  {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                // ionActivity may be null here, as the logout javadoc allows.
                SSOLoginManager.startForceLogout(ionActivity,
                        IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
            }
        }
    }

    public void logout(IonActivity ionActivity) {
        logout(ionActivity, false, true);
    }

    public static String getTag() {
        return TAG;
    }

    public static class LogoutResponseListener extends CernResponseListenerImpl<CernResponse<JsonObject>> {
        /**
         * Held weakly so the pending request does not keep the activity alive; it may be null by
         * the time a callback runs.
         */
        final WeakReference<IonActivity> weakIonActivity;
        final boolean removeTenant;

        final boolean logoutClient;

        public LogoutResponseListener(IonActivity activity, boolean removeTenant, boolean logoutClient) {
            weakIonActivity = new WeakReference<>(activity);
            this.removeTenant = removeTenant;
            this.logoutClient = logoutClient;
        }

        @Override
        public void onResponse(CernResponse<JsonObject> response) {
            Logger.d(getTag(), "onResponse() of SSOAuthzManager:logout");
            IonActivity activity = weakIonActivity.get();

            JsonObject data = response.data;
            JsonElement result = data.get("result");
            String resultValue = result.getAsString();

            // On "browser_required" only the logout page is opened. Tenant removal and client
            // logout are not run in this branch, and nothing happens if the URL or the activity is
            // null.
            if("browser_required".equals(resultValue)) {
                // launch logout url
                String logoutUrl = data.get("logout_url").getAsString();
                if (logoutUrl != null && activity != null) {
                    Intent intent = new Intent(activity, SSOLogoutActivity.class);
                    // SINGLE_TOP reuses an SSOLogoutActivity already on top of the stack instead
                    // of stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, logoutUrl);
                    intent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA_CLIENT, true);
                    // Request code 0, so an IonActivityResult built from the result reports 0
                    // rather than the -1 sentinel.
                    intent.putExtra(AuthenticationConstants.REQUEST_CODE, 0);

                    activity.startActivityWithResult(intent);
                }
            } else  {
                // Removal runs before the client logout, while getTenant still reflects this
                // session.
                if (removeTenant) {
                    ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
                    ProvisionedTenantStore.remove(tenant);
                }
                if (logoutClient) {
                    IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(activity);
                }
            }
        }


        @Override
        public void onErrorResponse(VolleyError error) {
            // The error path ignores removeTenant and logoutClient: the tenant is always kept and
            // the client is always logged out.
            Logger.w(getTag(), "onErrorResponse() of SSOAuthzManager:logout");
            IonActivity activity = weakIonActivity.get();
            //Still attempt to log the user out locally
            IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(activity);
        }
    }

    public static final class Factory {
        public static SSOAuthzManager get() {
            return getAuthzManager();
        }
    }


    /**
     * Signals that the logout is done.
     */
    public static void finishLoggingOut() {
        isLoggingOut = false;
    }

    public static SSOAuthzManager getAuthzManager() {
        if (authzManager == null) {
            authzManager = new SSOAuthzManager();
        }
        return authzManager;
    }

    /**
     * Whether the user is currently logging out.
     *
     * @return true if the user is logging out.
     */
    public static boolean isLoggingOut() {
        return isLoggingOut;
    }

    /**
     * @deprecated Use {@link SSOActivityTransmitter#sendUserActivity(long)} instead.
     * @param timeStamp the epoch timestamp when the user was last active.
     * @see SSOActivityTransmitter#sendUserActivity(long)
     */
    @Deprecated
    public void sendUserActivity(long timeStamp) {
        SSOActivityTransmitter.sendUserActivity(timeStamp);
    }
}
