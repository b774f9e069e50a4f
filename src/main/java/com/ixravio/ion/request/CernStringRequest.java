package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A {@link CernRequest} whose response body is parsed into a String.
 */

public class CernStringRequest extends CernRequest<String> {

    /**
     * Constructs a new instance of {@link CernStringRequest} without timeout or retry settings (null is passed for them).
     *
     * @param method the request method to use, one of {@link Request.Method}
     * @param url the url to send the request to
     * @param listener {@link com.android.volley.Response.Listener}
     * @param errorListener {@link com.android.volley.Response.ErrorListener}
     * @param body a custom body to send with the request or null
     * @param context a context that will be used to keep track of these requests
     *
     */
    public CernStringRequest(
            int method,
            String url,
            final Response.Listener<CernResponse<String>> listener,
            Response.ErrorListener errorListener,
            byte[] body,
            Context context
    ) {
        // Passes null for timeout, retry count and backoff multiplier, so CernRequest receives all
        // three as null.
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    /**
     * Constructs a new instance of {@link CernStringRequest}.
     *
     * @param method {@link com.android.volley.Request#getMethod()}
     * @param url {@link com.android.volley.Request#getUrl()}
     * @param listener  {@link com.android.volley.Response.Listener}
     * @param errorListener {@link com.android.volley.Response.ErrorListener}
     * @param body a custom body to send with the request or null.
     * @param context a context that will be used to keep track of these requests
     * @param timeoutMs {@link com.android.volley.Request#getTimeoutMs()}. Optional.
     * @param numberOfAdditionalRetries the number of additional retries. Optional.
     * @param timeoutMultiplier the backoff multiplier for retries. Optional.
     */
    public CernStringRequest(
            int method,
            String url,
            Response.Listener<CernResponse<String>> listener,
            Response.ErrorListener errorListener,
            byte[] body,
            Context context,
            Integer timeoutMs,
            Integer numberOfAdditionalRetries,
            Float timeoutMultiplier
    )
    {

        // The three optional settings reach CernRequest unchanged, null included.
        super(method, url, listener, errorListener, body, context, timeoutMs, numberOfAdditionalRetries, timeoutMultiplier);
    }

    /**
     * Decodes the raw body bytes using the charset named in the response headers.
     */
    @Override
    public String parseResponseBody(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header as read by Volley's HttpHeaderParser.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            return new String(response.data, charset);
        } catch (UnsupportedEncodingException e) {
            // A charset name the platform cannot decode falls back to the platform default, so an
            // unknown charset never fails the response.
            return new String(response.data, Charset.defaultCharset());
        }
    }

    /**
     * Constructs a new instance of {@link CernStringRequest} without timeout or retry settings (null is passed for them).
     *
     * @param method the request method to use, one of {@link Request.Method}
     * @param url the url to send the request to
     * @param listener {@link CernResponseListener}
     * @param body a custom body to send with the request or null
     * @param context a context that will be used to keep track of these requests
     */
    public CernStringRequest(
            int method,
            String url,
            CernResponseListener<CernResponse<String>> listener,
            byte[] body,
            Context context
    ) {
        // Same as the Volley-listener form, but with a CernResponseListener; timeout and retry
        // settings are passed as null.
        this(method, url, listener, body, context, null, null, null);
    }

    /**
     * Constructs a new instance of {@link CernStringRequest}.
     *
     * @param method {@link com.android.volley.Request#getMethod()}
     * @param url {@link com.android.volley.Request#getUrl()}
     * @param listener  {@link CernResponseListener}
     * @param body a custom body to send with the request or null.
     * @param context a context that will be used to keep track of these requests
     * @param timeoutMs {@link com.android.volley.Request#getTimeoutMs()}. Optional.
     * @param numberOfAdditionalRetries the number of additional retries. Optional.
     * @param timeoutMultiplier the backoff multiplier for retries. Optional.
     */
    public CernStringRequest(
            int method,
            String url,
            CernResponseListener<CernResponse<String>> listener,
            byte[] body,
            Context context,
            Integer timeoutMs,
            Integer numberOfAdditionalRetries,
            Float timeoutMultiplier
    ) {

        // The CernResponseListener variant goes to its own CernRequest constructor instead of the
        // Response.Listener/ErrorListener one.
        super(method, url, listener, body, context, timeoutMs, numberOfAdditionalRetries, timeoutMultiplier);
    }

    /**
     * Constructs a new instance of {@link CernStringRequest} without timeout or retry settings, issuing a GET request to the
     * given URL.
     *
     * @param url the url to send the GET request to
     * @param listener {@link com.android.volley.Response.Listener}
     * @param errorListener {@link com.android.volley.Response.ErrorListener}
     * @param context a context that will be used to keep track of these requests
     *
     */
    public CernStringRequest(
            String url,
            Response.Listener<CernResponse<String>> listener,
            Response.ErrorListener errorListener,
            Context context
    ) {
        // GET shortcut with no body and null timeout, retry count and multiplier.
        this(url, listener, errorListener, context, null, null, null);
    }

    /**
     * Constructs a new instance of {@link CernStringRequest}, issuing a GET request to the given URL.
     *
     * @param url {@link com.android.volley.Request#getUrl()}
     * @param listener  {@link com.android.volley.Response.Listener}
     * @param errorListener {@link com.android.volley.Response.ErrorListener}
     * @param context a context that will be used to keep track of these requests
     * @param timeoutMs {@link com.android.volley.Request#getTimeoutMs()}. Optional.
     * @param numberOfAdditionalRetries the number of additional retries. Optional.
     * @param timeoutMultiplier the backoff multiplier for retries. Optional.
     */
    public CernStringRequest(
            String url,
            Response.Listener<CernResponse<String>> listener,
            Response.ErrorListener errorListener,
            Context context,
            Integer timeoutMs,
            Integer numberOfAdditionalRetries,
            Float timeoutMultiplier
    ) {
        // Always GET, and the body is always null, because GET requests carry no custom body here.
        this(
                Request.Method.GET,
                url,
                listener,
                errorListener,
                null,
                context,
                timeoutMs,
                numberOfAdditionalRetries,
                timeoutMultiplier
        );
    }

    /**
     * Constructs a new instance of {@link CernStringRequest} without timeout or retry settings, issuing a GET request to the
     * given URL.
     *
     * @param url the url to send the GET request to
     * @param listener {@link CernResponseListener}
     * @param context a context that will be used to keep track of these requests
     *
     */
    public CernStringRequest(
            String url,
            CernResponseListener<CernResponse<String>> listener,
            Context context
    ) {
        // GET shortcut for a CernResponseListener, with null timeout and retry settings.
        this(url, listener, context, null, null, null);
    }

    /**
     * Constructs a new instance of {@link CernStringRequest}, issuing a GET request to the given URL.
     *
     * @param url {@link com.android.volley.Request#getUrl()}
     * @param listener  {@link CernResponseListener}
     * @param context a context that will be used to keep track of these requests
     * @param timeoutMs {@link com.android.volley.Request#getTimeoutMs()}. Optional.
     * @param numberOfAdditionalRetries the number of additional retries. Optional.
     * @param timeoutMultiplier the backoff multiplier for retries. Optional.
     */
    public CernStringRequest(
            String url,
            CernResponseListener<CernResponse<String>> listener,
            Context context,
            Integer timeoutMs,
            Integer numberOfAdditionalRetries,
            Float timeoutMultiplier
    ) {
        // Always GET with a null body, routed through the CernResponseListener constructor.
        this(
                Request.Method.GET,
                url,
                listener,
                null,
                context,
                timeoutMs,
                numberOfAdditionalRetries,
                timeoutMultiplier
        );
    }
}
