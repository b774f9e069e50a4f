package com.ixravio.ion.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Decodes the whole response body into a Bitmap. Decoding is serialized across all instances by
 * one static lock, so only one decode runs at a time however many requests parse in parallel.
 */
@Instrumented
public class CernBitmapRequest extends CernRequest<Bitmap> {

	/** The class' log tag */
	@SuppressWarnings("unused")
	private static final String TAG = CernBitmapRequest.class.getSimpleName();

	/**
	 * Lock to guarantee that only one thread performs the expensive call to
	 * {@link BitmapFactory#decodeByteArray(byte[], int, int, BitmapFactory.Options)}.
	 */
	private static final Object synchDecodeLock = new Object();

	/** The options used when decoding the byte array */
	private BitmapFactory.Options bitmapOptions;

	/**
	 * Creates a bitmap request for retrieving the bitmap image from image URL.
	 * @param method
	 * 			     the HTTP method to use
	 * @param url
     *           URL to fetch the bitmap at
     * @param listener
     *           Listener to receive the {@link android.graphics.Bitmap} response
     * @param errorListener
     *           Error listener, or null to ignore errors
     * @param body
     *           		The bytes of the body of this request
     * @param context
     * 					the context to use
	 */
	public CernBitmapRequest( int method, String url,
							  Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
							  byte[] body, Context context) {
		// Passing null for timeout, retries and backoff makes CernRequest use its defaults of
		// 10000 ms, 3 retries and a backoff of 2. bitmapOptions stays null.
		this(method, url, listener, errorListener, body, context, null, null, null);
	}

	/**
	 * Creates a bitmap request for retrieving the bitmap image from image URL.
	 * @param method
	 * 			     the HTTP method to use
	 * @param url
     *           URL to fetch the bitmap at
     * @param listener
     *           Listener to receive the {@link android.graphics.Bitmap} response
     * @param errorListener
     *           Error listener, or null to ignore errors
     * @param body
     *           		The bytes of the body of this request
     * @param context
     * 					the context to use
     * @param timeoutMS
     * 					the time to wait for each http request
     * @param retries
     * 					the number of retries
     * @param backoff
     * 					the delay increase between each retry
	 */
	public CernBitmapRequest( int method, String url,
							  Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
							  byte[] body, Context context, Integer timeoutMS, Integer retries, Float backoff) {
		// This overload never sets bitmapOptions, so decoding uses BitmapFactory defaults.
		super(method, url, listener, errorListener, body, context, timeoutMS, retries, backoff);
	}


	/**
	 * A null or empty response.data yields a null bitmap, not an error. BitmapFactory also returns
	 * null for bytes it cannot decode, so callers must expect null from a successful parse.
	 */
	@Override
	public Bitmap parseResponseBody(final NetworkResponse response) throws VolleyError  {
		Bitmap bitmap = null;

		if (response.data != null && response.data.length > 0) {
			// The lock is static, not per request. Making it an instance field would let every
			// request decode at once.
			synchronized (synchDecodeLock) {
				try {
					// The same bitmapOptions object is passed on every decode, so any changes made
					// to it through getOptions() affect later decodes.
					bitmap = BitmapFactoryInstrumentation.decodeByteArray(
							response.data, 0, response.data.length, bitmapOptions);
				} catch(OutOfMemoryError e) {
					// Only OutOfMemoryError is converted, into a ParseError, so Volley reports a
					// failed request instead of the error escaping the worker thread.
					throw new ParseError(e);
				}
			}
		}

		return bitmap;
	}

    /**
     Creates a bitmap request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the bitmap at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param context Context used to obtain the application info for building the User Agent.
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> callback,
                             byte[] body, Context context) {
        // CernResponseListener variant with the base defaults and null options.
        this(method, url, callback, body, context, null, null, null);
    }

    /**
     Creates a bitmap request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the bitmap at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param context Context used to obtain the application info for building the User Agent.
     @param timeoutMS The number of milliseconds the request should wait before assuming it has timed out.
     @param retries The number of retries after a timeout.
     @param backoff The backoff modifier field used to compute the time for backoff.
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> callback,
                             byte[] body, Context context, Integer timeoutMS, Integer retries, Float backoff) {

        super(method, url, callback, body, context, timeoutMS, retries, backoff);
    }

	/**
	 * Creates a bitmap request for retrieving the bitmap image from image URL.
	 *
	 * @param url
     *           URL to fetch the bitmap at
     * @param listener
     *           Listener to receive the {@link android.graphics.Bitmap} response
     * @param errorListener
     *           Error listener, or null to ignore errors
     * @param body
     *           		The bytes of the body of this request
     * @param context
     * 					the context to use
     * @param options
     * 					the options used when parsing the bitmap as a byte array
	 */
	public CernBitmapRequest( int method, String url,
							  Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
							  byte[] body, Context context, BitmapFactory.Options options) {
		// Null timeout, retries and backoff fall through to the CernRequest defaults.
		this(method, url, listener, errorListener, body, context, options, null, null, null);
	}

	/**
	 * Creates a bitmap request for retrieving the bitmap image from image URL.
	 * @param method
	 * 			     the HTTP method to use
	 * @param url
     *           URL to fetch the bitmap at
     * @param listener
     *           Listener to receive the {@link android.graphics.Bitmap} response
     * @param errorListener
     *           Error listener, or null to ignore errors
     * @param body
     *           		The bytes of the body of this request
     * @param context
     * 					the context to use
     * @param options
     *  				the options used when parsing the bitmap as a byte array
     * @param timeoutMS
     * 					the time to wait for each http request
     * @param retries
     * 					the number of retries
     * @param backoff
     * 					the delay increase between each retry
	 */
	public CernBitmapRequest( int method, String url,
							  Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
							  byte[] body, Context context, BitmapFactory.Options options, Integer timeoutMS, Integer retries, Float backoff) {
		super(method, url, listener, errorListener, body, context, timeoutMS, retries, backoff);
		// The options are kept by reference, not copied. A null value means default decoding.
		bitmapOptions = options;
	}

    /**
     Creates a bitmap request with the given URL.
     @param method Method for the request; Method.GET, Method.POST, Method.PUT, etc.
     @param url URL to fetch the bitmap at.
     @param callback Response listener for this request. If the response has no body, onNoContent() is called; otherwise onResponse() is called.
     @param body Body of the post.
     @param context Context used to obtain the application info for building the User Agent.
     @param options Options for parsing byte array.
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> callback,
                             byte[] body, Context context, BitmapFactory.Options options) {
        // Same as the full overload, with default timeout, retries and backoff.
        this(method, url, callback, body, context, options, null, null, null);
    }


    /**
     * The options are stored after the base constructor has finished, so the base class never sees
     * them.
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> callback,
                             byte[] body, Context context, BitmapFactory.Options options, Integer timeoutMS, Integer retries, Float backoff) {
        super(method, url, callback, body, context, timeoutMS, retries, backoff);

        this.bitmapOptions = options;
    }

    /**
     * Returns the stored instance itself, so callers can change later decodes through it.
     */
    public BitmapFactory.Options getOptions(){
        return bitmapOptions;
    }
}
