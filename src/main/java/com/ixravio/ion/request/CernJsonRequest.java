package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This class will both set the JSON request header and parse the response body using GSON
 * By extending this class and passing in a type parameter the parsed response will be an
 * instance of that type.
 *
 * @param <T> The parsed response type.
 */
@Instrumented
public class CernJsonRequest<T> extends CernRequest<T> {

	/**
	 * The class type the Gson instance will convert the JSON into.
	 */
	private final Class<T> responseTypeClass;
	
	/**
	 * The custom Gson instance that the object may use.
	 */
	private Gson customGsonInstance;

    /**
     Creates a GET JSON request with the given URL.
     @param url URL to fetch the JSON at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param responseClass Class to instantiate from JSON response
     @param context Context used to obtain the application info for building the User Agent.
     */
    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> callback,
                           Class<T> responseClass, Context context) {
        // GET request with no body and the default timeout, retries and backoff.
        this(url, callback, responseClass, context, null, null, null);
    }

    /**
     Creates a GET JSON request with the given URL.
     @param url URL to fetch the JSON at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param responseClass Class to instantiate from JSON response
     @param context Context used to obtain the application info for building the User Agent.
     @param timeoutMS The number of milliseconds the request should wait before assuming it has timed out.
     @param retries The number of retries after a timeout.
     @param backoff The backoff modifier field used to compute the time for backoff.
     */
    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> callback,
                           Class<T> responseClass, Context context, Integer timeoutMS, Integer retries, Float backoff) {
        // Always uses Method.GET with a null body. A GET stays cacheable because the base
        // constructor only disables caching for other methods.
        this(Method.GET, url, callback, null, responseClass, context, timeoutMS, retries, backoff);
    }


	/**
	 * Creates a JSON request for parsing the JSON data.
	 * @param method 
	 * 			    method for the request; Method.GET, Method.POST, Method.PUT, etc.
	 * @param url
     *          URL to fetch the JSON at
     * @param callback
     *          Response listener for this request
     * @param body
     *          Body of the post
     * @param context
     * 				context used to obtain the application info for building the User Agent.
	 * @param responseClass
     *          the object type Gson will convert the response to
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> callback,
						   Response.ErrorListener errorCallback, byte[] body, Class<T> responseClass,
						   Context context) {
		// No custom Gson, so each parse creates a new default Gson.
		this(method, url, callback, errorCallback, body, responseClass, context, null, null, null);
	}

	/**
	 * Creates a JSON request for parsing the JSON data.
	 * @param method
	 * 			    method for the request; Method.GET, Method.POST, Method.PUT, etc.
	 * @param url
     *          URL to fetch the JSON at
     * @param callback
     *          Response listener for this request
     * @param body
     *          Body of the post
     * @param context
     * 				context used to obtain the application info for building the User Agent.
	 * @param responseClass
     *          the object type Gson will convert the response to
     * @param customGsonInstance
     * 			the custom Gson instance to convert the JSON to the object
     * @param timeoutMS
     * 					the time to wait for each http request
     * @param retries
     * 					the number of retries
     * @param backoff
     * 					the delay increase between each retry
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> callback,
						   Response.ErrorListener errorCallback, byte[] body, Class<T> responseClass, Gson customGsonInstance,
						   Context context, Integer timeoutMS, Integer retries, Float backoff) {
		// The delegate sets the JSON Accept header and the response class first. The custom Gson
		// is assigned only after it returns.
		this(method, url, callback, errorCallback, body, responseClass, context, timeoutMS, retries, backoff);
		this.customGsonInstance = customGsonInstance;
	}

	/**
	 * Creates a JSON request for parsing the JSON data.
	 * @param method
	 * 			    method for the request; Method.GET, Method.POST, Method.PUT, etc.
	 * @param url
     *          URL to fetch the JSON at
     * @param callback
     *          Response listener for this request
     * @param body
     *          Body of the post
     * @param context
     * 				context used to obtain the application info for building the User Agent.
     * @param timeoutMS
     * 					the time to wait for each http request
     * @param retries
     * 					the number of retries
     * @param backoff
     * 					the delay increase between each retry
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> callback,
                              Response.ErrorListener errorCallback, byte[] body, Class<T> responseClass,
                              Context context, Integer timeoutMS, Integer retries, Float backoff) {
		super(method, url, callback, errorCallback, body, context, timeoutMS, retries, backoff);
        getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
		// Gson converts the body into this class. A null class is passed to Gson as is.
		responseTypeClass = responseClass;
	}

    /**
     Creates a JSON request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the JSON at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param responseClass Class to instantiate from JSON response
     @param context Context used to obtain the application info for building the User Agent.
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> callback,
                           byte[] body, Class<T> responseClass, Context context) {
        // Default timeout, retries and backoff, and no custom Gson.
        this(method, url, callback, body, responseClass, context, null, null, null);
    }

    /**
     Creates a JSON request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the JSON at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param responseClass Class to instantiate from JSON response
     @param context Context used to obtain the application info for building the User Agent.
     @param timeoutMS The number of milliseconds the request should wait before assuming it has timed out.
     @param retries The number of retries after a timeout.
     @param backoff The backoff modifier field used to compute the time for backoff.
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> callback,
                           byte[] body, Class<T> responseClass, Context context, Integer timeoutMS,
                           Integer retries, Float backoff) {
        super(method, url, callback, body, context, timeoutMS, retries, backoff);
        // Same override of the common Accept header as the Response.Listener constructor, so both
        // callback styles send Accept: application/json.
        getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        responseTypeClass = responseClass;
    }

    /**
	 * Creates a JSON request for parsing the JSON data.
	 * @param method
	 * 			    method for the request; Method.GET, Method.POST, Method.PUT, etc.
	 * @param url
     *          URL to fetch the JSON at
     * @param callback
     *          Response listener for this request
     * @param body
     *          Body of the post
     * @param context
     * 				context used to obtain the application info for building the User Agent.
	 * @param responseClass
     *          the object type Gson will convert the response to
     * @param customGsonInstance
     * 			the custom Gson instance to convert the JSON to the object
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> callback,
						   Response.ErrorListener errorCallback, byte[] body, Class<T> responseClass, Gson customGsonInstance,
						   Context context) {
		// The custom Gson with the default timeout, retries and backoff.
		this(method, url, callback, errorCallback, body, responseClass, customGsonInstance, context, null, null, null);
	}

    /**
     Creates a JSON request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the JSON at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param responseClass Class to instantiate from JSON response
     @param customGsonInstance The custom Gson instance to convert the JSON to the object
     @param context Context used to obtain the application info for building the User Agent.
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> callback,
                           byte[] body, Class<T> responseClass, Gson customGsonInstance, Context context) {
        // CernResponseListener variant with the custom Gson and default timeout, retries and
        // backoff.
        this(method, url, callback, body, responseClass, customGsonInstance, context, null, null, null);
    }

    /**
     Creates a JSON request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the JSON at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param responseClass Class to instantiate from JSON response
     @param customGsonInstance The custom Gson instance to convert the JSON to the object
     @param context Context used to obtain the application info for building the User Agent.
     @param timeoutMS The number of milliseconds the request should wait before assuming it has timed out.
     @param retries The number of retries after a timeout.
     @param backoff The backoff modifier field used to compute the time for backoff.
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> callback,
                           byte[] body, Class<T> responseClass, Gson customGsonInstance, Context context, Integer timeoutMS,
                           Integer retries, Float backoff) {
        // The delegate sets the headers and the response class. The custom Gson has to be assigned
        // after it returns.
        this(method, url, callback, body, responseClass, context, timeoutMS, retries, backoff);

        this.customGsonInstance = customGsonInstance;
    }

	/**
	 * Runs on a worker thread. The Gson choice is read on every parse, so a later
	 * setCustomGsonInstance call affects responses parsed after it.
	 */
	@Override
	public T parseResponseBody(final NetworkResponse response) throws VolleyError {
		try {
			// A null custom instance falls back to a new Gson created for this parse, which is
			// never reused.
			Gson gson = customGsonInstance == null ? new Gson() : customGsonInstance;

            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");

			// The charset name goes straight to InputStreamReader. A name the platform doesn't
			// support raises UnsupportedEncodingException before any JSON is read.
			return GsonInstrumentation.fromJson(gson,
                    new InputStreamReader(new ByteArrayInputStream(response.data), charset),
                    responseTypeClass);
		} catch (UnsupportedEncodingException | JsonSyntaxException e) {
			// Only encoding and JSON syntax failures become ParseError. Other exceptions from Gson
			// are not caught here.
			throw new ParseError(e);
		}
	}
	
	/**
	 * Sets the custom Gson instance that the response will use.
	 * @param customGsonInstance the custom Gson instance that the response will use
	 */
	public void setCustomGsonInstance(Gson customGsonInstance) {
		// Takes effect on the next parse. Null restores the default Gson.
		this.customGsonInstance = customGsonInstance;
	}
}
