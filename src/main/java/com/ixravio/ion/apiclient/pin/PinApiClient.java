/*
 * Every public method passes a label, an HTTP method and a relative path to send, which does the
 * shared work. send resolves the path against the session's base URL and wraps the PIN in a
 * one-field JSON body when there is one. It then turns off response caching, queues the request
 * through the given request context and returns what addRequest gives back. Only deletePin sends
 * no body.
 */
package com.ixravio.ion.apiclient.pin;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.request.security.IonStringRequest;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

/**
 * Requests of the session's PIN: create, validate (before a change), unlock with it and delete.
 * Each is sent to the session's base URL; without one no request is sent and null is returned.
 */
public final class PinApiClient {

    /**
     * Paths have no leading slash and are set by send as the whole path of the request URL.
     */
    private static final String PIN_URL = "api/v2/authn/pin";
    private static final String PIN_VALIDATE_URL = "api/v2/authn/pin/validate";
    private static final String PIN_UNLOCK_URL = "api/v2/authn/pin/unlock";
    /**
     * Name of the only JSON property in a PIN body.
     */
    private static final String PIN = "pin";

    private PinApiClient() {
    }

    public static PinRequest createPin(String pin, CernResponseListener<CernResponse<String>> listener,
                                       IonRequestContext context) {
        return send("Create PIN", Request.Method.POST, PIN_URL, pin, listener, context);
    }

    public static PinRequest validatePin(String pin, CernResponseListener<CernResponse<String>> listener,
                                         IonRequestContext context) {
        return send("Validate PIN", Request.Method.POST, PIN_VALIDATE_URL, pin, listener, context);
    }

    public static PinRequest unlockWithPin(String pin, CernResponseListener<CernResponse<String>> listener,
                                           IonRequestContext context) {
        return send("Unlock with PIN", Request.Method.POST, PIN_UNLOCK_URL, pin, listener, context);
    }

    public static PinRequest deletePin(CernResponseListener<CernResponse<String>> listener, IonRequestContext context) {
        // Passing a null PIN makes send leave the body null, so the DELETE carries no content.
        return send("Delete PIN", Request.Method.DELETE, PIN_URL, null, listener, context);
    }

    private static PinRequest send(String tag, int method, String path, String pin,
                                   CernResponseListener<CernResponse<String>> listener, IonRequestContext context) {
        String baseUrl = context.getBaseUrl();
        if (baseUrl == null) {
            return null;
        }
        // encodedPath replaces whatever path the base URL already has instead of appending to it,
        // and takes the path as already escaped.
        String url = Uri.parse(baseUrl).buildUpon().encodedPath(path).build().toString();
        byte[] body = null;
        if (pin != null) {
            JsonObject json = new JsonObject();
            json.addProperty(PIN, pin);
            // For a PIN of 1234 the body is the UTF-8 bytes of {"pin":"1234"}; Gson escapes any
            // quote or backslash in the PIN.
            body = json.toString().getBytes(Charsets.UTF_8);
        }
        PinRequest request = new PinRequest(tag, method, url, listener, body, context.getIonContext());
        // With caching off, Volley neither stores these replies nor answers a PIN call from an
        // earlier one.
        request.setShouldCache(false);
        return context.addRequest(request);
    }

    /**
     * A PIN request: JSON body, string reply.
     */
    public static class PinRequest extends IonStringRequest {

        public PinRequest(String tag, int method, String url, CernResponseListener<CernResponse<String>> listener,
                          byte[] body, Context context) {
            super(tag, method, url, listener, body, context);
        }

        /**
         * Declares the body as JSON so the server parses the bytes built in send; a bodiless
         * DELETE still reports this type.
         */
        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }
    }
}
