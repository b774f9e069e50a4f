package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;

import java.util.Map;

/**
 * Utility class for handling session manipulation.
 *
 */
public class IonSessionHelper {

    private static final String TAG = "IonSessionHelper";

    private IonSessionHelper() {
        // Private no-arg constructor to consciously prevent instantiation
    }

    /**
     * To be used on session delete
     * @param sessionResponse The response of the session delete request
     */
    public static void handleSessionResponse(CernResponse<String> sessionResponse) {
        cleanupSession(sessionResponse);
    }

    /**
     * Wrapper for checking the session
     * @param handler The SessionCheckHandler when result has been processed
     */
    public static void checkSession(IonActivity ionActivity, SessionCheckHandler handler) {
        IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(ionActivity, handler);
    }

    /**
     * Cleans up the current session, clearing session cookies and saved authn info
     * @param sessionResponse The current session response containing info
     */
    private static void cleanupSession(CernResponse<String> sessionResponse) {
        Logger.d(TAG, "deleteSession success: statusCode = " + sessionResponse.statusCode);
        // The session cookie must be cleared before copying cookies to the webview, so that the
        // webview receives the already-cleared set.
        CernVolley.clearSessionCookie(IonApplication.getInstance());

        // Clear any cookies that have been copied to the android webview
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

        // Remove any saved authn cookie info
        IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), null);
    }

    /**
     * Sends a DELETE to url. A null listener is replaced by a default one that clears local
     * session state on success or no content. On error, the default listener only logs, and
     * reports a logout failure when an activity is current. A caller-supplied listener gets none
     * of this unless it calls handleSessionResponse itself.
     */
    public static void deleteSession(String url, CernResponseListener<CernResponse<String>> responseListener) {
        if (responseListener == null) {
            responseListener = new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onNoContent(CernResponse<String> response) {
                    handleSessionResponse(response);
                }

                @Override
                public void onResponse(CernResponse<String> response) {
                    handleSessionResponse(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The failure is reported only while an activity is showing.
                    if (IonActivity.getCurrentIONBaseActivity() != null) {
                        OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_REQUEST_FAILED", "SECURITY", null);
                    }
                    CernVolley.logVolleyError("error deleting session", error);
                }
            };
        }

        // Create a request to send to the session endpoint
        final DeleteSessionStringRequest request = new DeleteSessionStringRequest(
                "Session Delete",
                Request.Method.DELETE, url, responseListener, null, IonApplication.getInstance()
        );

        IonApplication.getInstance().getQueue().add(request);
    }

    /**
     * A request for sending a DELETE request to the session endpoint
     */
    public static class DeleteSessionStringRequest extends IonStringRequest {
        /**
         * The id is read once, at construction, not when the headers are built. The DELETE
         * therefore names the session that was current when logout started, even if the id changes
         * before the queue sends it.
         */
        private final String sessionId;

        public DeleteSessionStringRequest(String tag, int method, String url, CernResponseListener<CernResponse<String>> responseListener, byte[] requestBody, Context context) {
            super(tag, method, url, responseListener, requestBody, context);
            // Grab the current session Id
            sessionId = IonSecurityRequestHelper.getSessionId();
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = super.getHeaders();
            // force the session id we previously retrieved into the headers for this request.
            IonSecurityRequestHelper.addSessionIdToSecurityHeaders(sessionId, headers);
            return headers;
        }
    }

}
