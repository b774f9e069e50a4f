package com.ixravio.ion.request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

	/**
	 * CernRequest is the base class for the library. It extends the Volley request
	 * class and adds common headers, a retry policy and listener callbacks.
	 * 
	 * This is a base class. It does not provide the ability to parse the content. 
	 * Subclasses must implement {@link CernRequest#parseResponseBody(NetworkResponse)} to return the parsed body.
	 * 
	 * @param <T> the parsed response body type
	 */
	public abstract class CernRequest<T> extends Request<CernResponse<T>> {

		public static final String IXRAVIO_TELEMETRY_HEADER = "Ixravio-Device-Telemetry-ID";

		public static final String IXRAVIO_TIME_ZONE_HEADER = "Ixravio-Time-Zone";

		public static final String HTTP_ACCEPT_HEADER = "Accept";
		public static final String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";
		public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";

		public static final String IXRAVIO_APP_ID = "Ixravio-App-ID";
		public static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";
		public static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";
		public static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";
		public static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";
		public static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";
		public static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";
		public static final String USER_AGENT = "User-Agent";

		/**
		 * Defaults for null constructor arguments. Volley's DefaultRetryPolicy grows the timeout
		 * by timeout times backoff on each retry, so 10000 ms with 3 retries and backoff 2 waits
		 * 10000, 30000, 90000, then 270000 ms.
		 */
		public static final int HTTP_REQUEST_TIMEOUT_MS = 10000;
		public static final int HTTP_REQUEST_RETRIES = 3;
		public static final Float HTTP_REQUEST_BACKOFF = 2f;

		public static final String DEFAULT_ENCODING = "utf-8";

		private static final String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";
		public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
		public static final String HTTP_CONTENT_TYPE_JSON = "application/json";


		private static final String TAG = CernRequest.class.getSimpleName();
        /**
         * Held weakly so a pending request doesn't keep the Context alive. getContext() may return
         * null once it has been collected.
         */
        private final WeakReference<Context> context;
        /**
         * Filled once from commonHeaders and returned by reference from getHeaders(). Subclasses
         * and addHeader change it in place.
         */
        private final HashMap<String, String> headers;
        private final byte[] body;

        /**
         * The callback that receives the parsed response, errors and the end of the request.
         */
        protected CernResponseListener<CernResponse<T>> cernResponseListener = null;

        /**
         * Priority of the request, returned by {@link #getPriority()}. Defaults to NORMAL.
         */
        private Priority priority = Priority.NORMAL;

        /**
         * Callback for the response containing the entire response.
         */
        protected Response.Listener<CernResponse<T>> responseListener;

        /**
         * Callback for errors
         */
        protected Response.ErrorListener errorListener;


        /**
         * Callback to check if the request can be cancelled
         */
        private CancelHandler cancelHandler;

        /**
         * Whether the request is happening in the background.
         */
        private boolean background;

        /**
         * A service description for the request.
         */
        private String serviceDescription;

        /**
         * Error message received from the server. Index 0 is the key, index 1 is the value
         */
        private final String[] serverErrorMessage = {"", ""};

        /** The time (elapsed realtime) at which the request was taken off the network queue */
        private Long networkStartTimeMillis;

        /**
         * Sends the response to the registered listener.
         * @param response The entire response, potentially null.
         */
        @Override
        public void deliverResponse(CernResponse<T> response){
            // A null responseListener silently drops the parsed response.
            if (responseListener != null)
                responseListener.onResponse(response);
        }

        /**
         * Creates a request with the common headers:
         * <ul>
         * <li>Accept - *&#47;*</li>
         * <li>Accept-Language - (device's default locale)</li>
         * <li>Ixravio-Device-OS - Android (device's OS)</li>
         * <li>Ixravio-Device-Model - (device's model)</li>
         * <li>Ixravio-Device-Telemetry-ID - (device's telemetry ID)</li>
         * <li>Ixravio-Correlation-ID - UUID</li>
         * <li>Ixravio-Time-Zone - (local time zone)</li>
         * <li>Ixravio-App-Version - (application version)</li>
         * <li>Ixravio-App-Build - (build date)</li>
         * <li>Ixravio-App-ID - (package name)</li>
         * <li>Ixravio-App-Name - (app key, or application name)</li>
         * <li>User-Agent - (package name)/(version code)</li>
         * </ul>
         *
         * @param method
         *            the HTTP verb
         * @param url
         *            the URL
         * @param responseListener
         *            the success callback
         * @param errorListener
         *            the failure callback
         * @param body
         *            the raw request body
         * @param context
         *            required for getting app version.
         *            if no context is provided, the application specific headers are left out
         * @param timeoutMS
         * 					the time to wait for each http request
         * @param retries
         * 					the number of retries
         * @param backoff
         * 					the delay increase between each retry
         */
        public CernRequest( int method, String url,
                            Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener,
                            byte[] body, Context context, Integer timeoutMS, Integer retries, Float backoff) {
            // The error listener is also stored in a field below, because deliverError is
            // overridden to read that field rather than Volley's copy.
            super(method, url, errorListener);

            this.errorListener = errorListener;
            this.responseListener = responseListener;
            this.body = body;
            this.context = new WeakReference<>(context);

            headers = commonHeaders(context);

            // Each null argument falls back to its own default independently.
            setRetryPolicy(new CernDefaultRetryPolicy(
                    ((timeoutMS != null) ? timeoutMS :HTTP_REQUEST_TIMEOUT_MS),
                    ((retries != null) ? retries : HTTP_REQUEST_RETRIES),
                    ((backoff != null) ? backoff : HTTP_REQUEST_BACKOFF)));

            // Connection failures are retried under the same policy, not only timeouts.
            setShouldRetryConnectionErrors(true);

            // only GET requests are cached
            if (method != Method.GET) {
                setShouldCache(false);
            }


        }

        public CernRequest( int method, String url,
                            Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener,
                            byte[] body, Context context) {
            this(method, url, responseListener, errorListener, body, context, null, null, null);
        }

        public CernRequest(int method, String url,
                           CernResponseListener<CernResponse<T>> callback,
                           byte[] body, Context context, Integer timeoutMS, Integer retries, Float backoff) {
            // Both listeners are passed as null and replaced right after. They must be set before
            // the request is queued, because deliverResponse and deliverError read these fields.
            this(method, url, null, null, body, context, timeoutMS, retries, backoff);

            // Create callbacks that forward to the CernResponseListener
            errorListener = new CernRequestCallbacks(this);
            // Both fields hold separate CernRequestCallbacks instances built on this request.
            responseListener = new CernRequestCallbacks(this);

            // handleResponse and handleError do nothing while this is null.
            this.cernResponseListener = callback;
        }

        public CernRequest(int method, String url,
                           CernResponseListener<CernResponse<T>> callback,
                           byte[] body, Context context) {
            this(method, url, callback, body, context, null, null, null);
        }

        /**
         * Static method to allow an instance to call the dispatch on another instance.
         * @param request
         *            The request to dispatch.
         * @param response
         *            The response to dispatch.
         */
        public static void dispatchResponse(CernRequest request, CernResponse response){
            // Lets code outside the instance reach the private handleResponse.
            request.handleResponse(response);
        }

        /**
         * Static method to allow an instance to call the dispatchFailed on another
         * instance.
         * @param request
         *            The request to fail.
         * @param error
         *            The error to send on failure.
         */
        public static void dispatchError(CernRequest request, VolleyError error){
            // Lets code outside the instance reach the private handleError.
            request.handleError(error);
        }

        /**
         * Creates a list of headers common to many http requests.
         * @param context
         * 	a context for getting additional data
         * @return a list of headers
         */
        public static HashMap<String, String> commonHeaders(Context context) {
            // A new map on each call, so each request gets its own fresh Ixravio-Correlation-ID.
            final HashMap<String, String> commonHeaders = new HashMap<>();
            commonHeaders.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
            commonHeaders.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
            // For example, SDK_INT 28 gives "Android 28".
            commonHeaders.put(IXRAVIO_DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
            commonHeaders.put(IXRAVIO_DEVICE_MODEL, Build.MODEL);
            commonHeaders.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
            commonHeaders.put(IXRAVIO_TIME_ZONE_HEADER, Calendar.getInstance().getTimeZone().getID());
            // Added even when context is null, unlike the app headers below.
            commonHeaders.put(IXRAVIO_TELEMETRY_HEADER, AppUtils.getTelemetryIdentifier(context));

            if (context != null) {
                // the application does not need to provide a context.  simply, no additional
                // data will be gathered for the headers.
                commonHeaders.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(context));
                commonHeaders.put(IXRAVIO_APP_BUILD, AppUtils.getBuildDate(context));
                commonHeaders.put(USER_AGENT, getUserAgent(context));
                commonHeaders.put(IXRAVIO_APP_ID, context.getPackageName());
                // A non-null app key takes precedence over the application name.
                commonHeaders.put(IXRAVIO_APP_NAME,
                        AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
            }

            return commonHeaders;
        }

        /**
         * Gets the accept language header from the locale
         * @return the accept language header
         */
        private static String getAcceptLanguage() {
            final Locale locale = Locale.getDefault();

            final String localLanguage = locale.getLanguage();

            // For a locale en_US this gives "en-US, en;q=0.8, *;q=0.7".
            return new StringBuilder()
                    .append(localLanguage)
                    .append("-")
                    .append(locale.getCountry())
                    .append(", ")
                    .append(localLanguage)
                    .append(";q=0.8, *;q=0.7")
                    .toString();
        }

        /**
         * Gets the user agent for the application's context.
         * @param context
         * 				the context to check
         * @return the user agent string
         */
        private static String getUserAgent(Context context) {
            final String packageName = context.getPackageName();
            final int buildNumber = AppUtils.getVersionCode(context);

            // For example, package org.sample.app with version code 42 gives "org.sample.app/42".
            return packageName + '/' + buildNumber;
        }

        /**
         * The low level http or other error
         * @param error
         *            the error information
         */
        private void handleError(VolleyError error){
            // onRequestFinished always follows onErrorResponse, so a listener can release its
            // state in one place.
            if (cernResponseListener != null) {
                cernResponseListener.onErrorResponse(error);
                cernResponseListener.onRequestFinished();
            }
        }

        /**
         * Processes the non-data information from the response.
         * @param response
         *            the http response
         */
        private void handleResponse(CernResponse response){
            if (cernResponseListener != null) {
                // A null response, or a null or empty body, counts as no content even when the
                // data was parsed.
                if ((response.response == null) || (response.response.data == null) || (response.response.data.length == 0)){
                    cernResponseListener.onNoContent(response);
                } else {
                    cernResponseListener.onResponse(response);
                }
                // Called after either branch, so exactly one of onNoContent and onResponse comes
                // before it.
                cernResponseListener.onRequestFinished();
            }
        }

        /**
         * Adds a header to the request. Will override any existing header with the
         * same key.
         * @param headerName
         *            The key for the header.
         * @param headerValue
         *            The header value to add.
         */
        public void addHeader(String headerName, String headerValue){
            // Nulls are rejected rather than stored. An existing key, including a common header,
            // is overwritten.
            if (headerName == null) {
                throw new IllegalArgumentException("headerName was null");
            } else if (headerValue == null) {
                throw new IllegalArgumentException("headerValue was null");
            }

            headers.put(headerName, headerValue);
        }

        /**
         * Invokes superclass implementation and logs the network start and end times.
         * @param tag
         *          A string giving a unique name for the event.
         * @see com.android.volley.Request#addMarker(String)
         */
        @Override
        public void addMarker(String tag){
            // The superclass marker must still run so Volley's own event log is kept.
            super.addMarker(tag);
            if ("network-queue-take".equals(tag)){
                // "network-queue-take" marks when this request is taken off the network queue.
                networkStartTimeMillis = SystemClock.elapsedRealtime();
                Logger.d(TAG, "Network start time " + networkStartTimeMillis);
            } else if ("network-http-complete".equals(tag)) {
                // "network-http-complete" marks when the http call has completed.
                Logger.d(TAG, "Network end time " + SystemClock.elapsedRealtime());
            }
        }

        /**
         * Cancels the request, if the CancelHandler doesn't prevent it.
         * @see com.android.volley.Request#cancel()
         */
        @Override
        public void cancel(){
            // With a handler set, the request is cancelled only when cancel(this) returns true.
            // Otherwise it keeps running.
            if ((cancelHandler == null) || cancelHandler.cancel(this)) {
                super.cancel();
            }

        }

        /**
         * Sends the error response to the registered listener.
         * @param error
         *            the error
         */
        @Override
        public void deliverError(VolleyError error) {
            // Reads the field, not the listener given to Volley, so later setErrorListener calls
            // take effect.
            if (errorListener != null)
                errorListener.onErrorResponse(error);
        }

        /**
         * @see com.android.volley.Request#getBody()
         */
        @Override
        public byte[] getBody() {
            return body;
        }

        /**
         * Get the ixravio response listener
         * @return the ixravio response listener
         */
        public CernResponseListener<CernResponse<T>> getCernResponseListener() {
            return cernResponseListener;
        }

        /**
         * Gets the context
         * @return the context
         */
        public Context getContext() {
            return context.get();
        }

        public String getDescription() {
            return serviceDescription;
        }

        public Response.ErrorListener getErrorListener() {
            return errorListener;
        }

        @Override
        public Map<String, String> getHeaders() {
            // The live map, not a copy. Subclass constructors rely on this to change headers.
            return headers;
        }

        public Long getNetworkStartTimeMillis() {
            // Null until the "network-queue-take" marker has been seen.
            return networkStartTimeMillis;
        }


        /**
         * @see com.android.volley.Request#getPriority()
         */
        @Override
        public Priority getPriority() {
            return priority;
        }

        /**
         * Gets the listener
         * @return the listener
         */
        public Response.Listener<CernResponse<T>> getResponseListener() {
            return responseListener;
        }

        /**
         * Gets the server error message
         * @return a copy of the error message, the key is 0, the value is 1
         */
        public String[] getServerErrorMessage() {
            // A copy, so callers cannot change the stored pair. It defaults to two empty strings.
            return serverErrorMessage.clone();
        }

        /**
         * Retrieve if the request is performed in the background.
         * @return true if the request is performed in the background.
         * @see #setBackground(boolean)
         */
        public boolean isBackground() {
            return background;
        }

        /**
         * Subclasses must implement this to parse the raw network response and
         * return an appropriate response type. This method will be called from a
         * worker thread.
         * @param response
         *            the raw network response
         * @return the parsed response
         */
        public abstract T parseResponseBody(NetworkResponse response) throws VolleyError;

        /**
         * Parse the NetworkResponse into the CernResponse which is a generic
         * object that holds the response body, headers, etc.
         * @param response
         *            The NetworkResponse returned by the http request.
         * @return the CernResponse with the message body data contained inside.
         */
        @Override
        public Response<CernResponse<T>> parseNetworkResponse(NetworkResponse response){
            // Setup the CernResponse with standard fields.
            CernResponse<T> cernResponse = new CernResponse<T>();
            // Keeps the request and the raw response so handleResponse can later check for an
            // empty body.
            cernResponse.request = this;
            cernResponse.response = response;

            // Include the raw network response and its headers in the response object
            // so that HTTP header info is stored alongside the response body for consumers of API.
            if (response != null) {
                cernResponse.statusCode = response.statusCode;
                cernResponse.headers = response.headers;
                // cernResponse.headers is the same map as response.headers. Removing Cache-Control here
                // also removes it from the headers read below, so cacheable GETs fall back to the
                // Date and Expires rules.
                if (cernResponse.headers != null && shouldCache() && this.getMethod() == Method.GET){
                    // ignore the server's Cache-Control header for cacheable GET requests
                    cernResponse.headers.remove("Cache-Control");
                }
            }

            // Parse the response body
            try {
                // Runs even when response is null. Subclasses get the null as is.
                cernResponse.data = parseResponseBody(response);
            } catch (VolleyError volleyError) {
                // A parse failure returns an error with no cache entry.
                return Response.error(volleyError);
            }

            Cache.Entry cacheEntry = null;

            // if this is not a straight error, parse for the cache entry.
            if (response != null){
                // Expiry times are based on the local clock, not the server's Date. Only the
                // difference between Expires and Date is used from the server.
                long now = System.currentTimeMillis();
                Map<String, String> headers = response.headers;

                if (headers != null) {
                    String serverDateStr = headers.get("Date");
                    long serverDate = 0;
                    // A missing Date leaves serverDate at 0, which later disables the Expires
                    // rule.
                    if (serverDateStr != null) {
                        serverDate = HttpHeaderParser.parseDateAsEpoch(serverDateStr);
                    }

                    long maxAge = 0;
                    long staleWhileRevalidate = 0;
                    long softExpire = 0;
                    long finalExpire = 0;

                    boolean hasCacheControl = false;
                    boolean mustRevalidate = false;

                    String serverEtag = null;
                    String headerValue;

                    String cacheControlHeader = headers.get("Cache-Control");
                    if (cacheControlHeader != null) {
                        // A limit of 0 drops trailing empty tokens. Tokens are trimmed below, so
                        // "max-age=60, no-cache" still matches.
                        String[] tokens = cacheControlHeader.split(",", 0);
                        hasCacheControl = true;

                        for (int i = 0; i < tokens.length; i++) {

                            final String token = tokens[i].trim();

                            if (token.equals("no-cache") || token.equals("no-store")){
                                // the response must not be cached
                                return Response.success(cernResponse, null);
                            } else if (token.startsWith("max-age=")) {
                                try {
                                    // 8 is the length of "max-age=". A malformed value is ignored
                                    // and leaves maxAge at 0, which expires the entry at once.
                                    maxAge = Long.parseLong(token.substring(8));
                                } catch (Exception e) {
                                }
                            } else if (token.startsWith("stale-while-revalidate=")) {
                                try {
                                    // 23 is the length of "stale-while-revalidate=".
                                    staleWhileRevalidate = Long.parseLong(token.substring(23));
                                } catch (Exception e) {
                                }
                            } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                                // Either directive removes the stale-while-revalidate allowance.
                                mustRevalidate = true;
                            }
                        }
                    }

                    headerValue = headers.get("Expires");
                    long serverExpires = 0;
                    if (headerValue != null){
                        serverExpires = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    headerValue = headers.get("Last-Modified");
                    long lastModified = 0;
                    if (headerValue != null){
                        lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    serverEtag = headers.get("ETag");

                    // With max-age=60 and stale-while-revalidate=30, softExpire is now+60000 and
                    // finalExpire is now+90000. With must-revalidate, both are now+60000.
                    if (hasCacheControl) {
                        softExpire = now + maxAge * 1000;
                        // An Expires header is ignored whenever Cache-Control is present.
                        finalExpire = mustRevalidate ? softExpire : softExpire + staleWhileRevalidate * 1000;
                    } else if (serverDate > 0 && serverExpires >= serverDate) {
                        // Default semantic for Expire header in HTTP specification is softExpire.
                        softExpire = now + (serverExpires - serverDate);
                        // Date and Expires 300 s apart give now+300000 for both times. Without
                        // Cache-Control, and lacking a valid Date/Expires pair, both stay 0.
                        finalExpire = softExpire;
                    }

                    // Built whenever headers exist, even when both expiry times are 0.
                    cacheEntry = new Cache.Entry();
                    cacheEntry.data = response.data;
                    cacheEntry.etag = serverEtag;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = finalExpire;
                    cacheEntry.lastModified = lastModified;
                    cacheEntry.responseHeaders = headers;
                    cacheEntry.allResponseHeaders = response.allHeaders;
                }
            }

            // A null cacheEntry, when response or its headers are null, means nothing is cached.
            return Response.success(cernResponse, cacheEntry);
        }

        /**
         * Generates a new correlation ID which is added to the request headers.
         */
        public void regenerateCorrelationId(){
            // change the Correlation ID.
            headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
        }

        /**
         * Set if the request is sent in the background.
         * @param background
         *            indicates if the request is performed in the background, true means its running in the background.
         */
        public void setBackground(boolean background){
            this.background = background;
        }

        /**
         * Sets the cancel handler for this request.
         * @param cancelHandler
         *            the cancel handler
         */
        public void setCancelHandler(CancelHandler cancelHandler){
            this.cancelHandler = cancelHandler;
        }

        /**
         * Set the service description for the request.
         * @param serviceDescription
         *            the service description for the request.
         */
        public void setDescription(String serviceDescription){
            this.serviceDescription = serviceDescription;
        }

        /**
         * Sets the error listener for this request.
         * @param errorListener
         *            the error listener
         */
        public void setErrorListener(Response.ErrorListener errorListener){
            this.errorListener = errorListener;
        }

        /**
         * Sets the request's priority.
         * @param priority
         *            the priority
         */
        public void setPriority(Priority priority){
            this.priority = priority;
        }

        /**
         * Sets the response listener
         * @param responseListener
         *            the listener
         */
        public void setResponseListener(Response.Listener<CernResponse<T>> responseListener) {
            this.responseListener = responseListener;
        }

        /**
         * Sets the server error message
         * @param key
         *            the error message key
         * @param value
         *            the error message value
         */
        public void setServerErrorMessage(String key, String value){
            serverErrorMessage[0] = key;
            serverErrorMessage[1] = value;
        }

        /**
         * Default policy for a CernRequest
         */
        public static class CernDefaultRetryPolicy extends DefaultRetryPolicy{

            /**
            * Creates the CernRequest policy with the default values of DefaultRetryPolicy.
            */
            public CernDefaultRetryPolicy() {
            }

            /**
             * Creates the CernRequest retry policy with the supplied values
             * @param timeoutMS the number of ms to timeout the request
             * @param retries the max number of retries.
             * @param backoff the exponential backoff.
             */
            public CernDefaultRetryPolicy(int timeoutMS, int retries, float backoff){
                super(timeoutMS, retries, backoff);
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // don't retry once the server has returned a status code
                if ((error != null) && (error.networkResponse != null) && (error.networkResponse.statusCode > 0)) {
                    // Rethrowing ends retries at once and the error is delivered. Only errors with
                    // no networkResponse, or a networkResponse.statusCode of 0 or less, go through backoff.
                    throw error;
                }
                // Otherwise the timeout grows and the retry count is charged. Past the limit,
                // super rethrows.
                super.retry(error);
            }
        }
	}
