package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;

import javax.net.ssl.SSLSocketFactory;

/**
 * CernVolley is a utility class that has a method which creates the default {@link RequestQueue} as well as provides functionality for handling cookies.
 */
public final class CernVolley {

    /**
     * Used only when a custom ResponseDelivery is given, because Volley's four-argument
     * RequestQueue constructor requires an explicit pool size.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;
    private static final String TAG = CernVolley.class.getSimpleName();

    /**
     * Shared by every queue and by the cookie helpers below; this class writes it only inside
     * synchronized static methods.
     */
    static CookieManager cookieManager;

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it, using a
     * {@link DelaySimulatingStack} built with the given {@link SSLSocketFactory}.
     *
     * @param context A {@link Context} to use for creating a cookie store.
     * @param ionServerSslSocketFactory an {@link SSLSocketFactory} to set or null if it doesnt need to be set.
     * @param responseDelivery the {@link ResponseDelivery} to be used for dispatching the responses of executed {@link Request}s.
     */
    public static RequestQueue newRequestQueue(Context context,
                                               SSLSocketFactory ionServerSslSocketFactory,
                                               ResponseDelivery responseDelivery)
    {
        // A null factory is passed on as is.
        BaseHttpStack stack = new DelaySimulatingStack(ionServerSslSocketFactory);
        return newRequestQueue(context, responseDelivery, stack);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it. This is a quick way
     * to pass in a custom {@link BaseHttpStack} to manipulate the network layer.
     *
     * @param context A {@link Context} to use for creating a cookie store.
     * @param responseDelivery the {@link ResponseDelivery} to be used for dispatching the responses of executed {@link Request}s.
     *                         If null, responses are delivered on the main thread.
     * @param stack the {@link BaseHttpStack} to use in {@link BasicNetwork}.
     */
    public static RequestQueue newRequestQueue(Context context, ResponseDelivery responseDelivery, BaseHttpStack stack)
    {
        // Cookies are set up before the queue starts, so the first dispatched request already
        // finds the default CookieHandler in place.
        initCookies(context);
        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue;
        // With no custom delivery, Volley's own default thread pool size and delivery are used.
        if (responseDelivery == null)
        {
            queue = new RequestQueue(new MemoryCache(), network);
        }
        else
        {
            queue = new RequestQueue(new MemoryCache(), network, DEFAULT_NETWORK_THREAD_POOL_SIZE, responseDelivery);
        }

        // Quits any running dispatchers, then starts the cache dispatcher and the network dispatchers.
        queue.start();

        // The returned queue is already running; callers must not need to call start() again.
        return queue;
    }

    /**
     * Makes sure a {@link CookieManager} is used to store cookies for volley. If none has been set yet, a default
     * {@link CookieManager} backed by a {@link PersistentCookieStore} and accepting all cookies is created and set as
     * the default {@link CookieHandler}.
     *
     * @see CookieManager
     * @see PersistentCookieStore
     */
    public synchronized static void initCookies(final Context context)
    {
        // Passing null keeps any manager already set, so repeated calls never replace a custom
        // manager.
        initCookies(context, null);
    }

    /**
     * Sets the {@link CookieManager} used to store cookies for volley. If the {@link CookieManager} that is passed here is null, then
     * the previously saved cookie manager (if it exists) will remain unchanged; if none exists, a default one backed by a
     * {@link PersistentCookieStore} is created.
     * <br><br>
     * The cookie manager is kept in this class and also set as the default {@link CookieHandler}.
     *
     * @param cookieManager the {@link CookieManager} to use.
     */
    public synchronized static void initCookies(final Context context, final CookieManager cookieManager)
    {
        // A non-null manager always replaces both the stored one and the JVM-wide default
        // CookieHandler, even if one was set before.
        if (cookieManager != null)
        {
            CernVolley.cookieManager = cookieManager;
            CookieHandler.setDefault(cookieManager);
        }
        else if (CernVolley.cookieManager == null)
        {
            // ACCEPT_ALL stores every cookie a server sends. The store is built from the given
            // context.
            CernVolley.cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(CernVolley.cookieManager);
        }
    }

    /**
     * Removes all stored cookies whose name starts with "_ion_server_session".
     */
    public synchronized static void clearSessionCookie(final Context context)
    {
        // Creates the default manager here as well, so session cookies held in the store are
        // cleared even before any queue was made.
        if (cookieManager == null)
        {
            cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
        CookieStore appCookieStore = cookieManager.getCookieStore();
        // Remove the session cookies stored for each URI first, then any remaining ones.
        for (URI uri : appCookieStore.getURIs())
        {
            for (HttpCookie cookie : appCookieStore.get(uri))
            {
                // Prefix match, so any cookie whose name only begins with this text is removed as
                // well.
                if (cookie.getName().startsWith("_ion_server_session"))
                {
                    appCookieStore.remove(uri, cookie);
                }
            }
        }
        for (HttpCookie cookie : appCookieStore.getCookies())
        {
            if (cookie.getName().startsWith("_ion_server_session"))
            {
                // A null URI targets cookies that were added without an associated URI; the first
                // pass only reaches URI-bound ones.
                appCookieStore.remove(null, cookie);
            }
        }
    }

    private CernVolley()
    {
        // Non-instantiable class
    }

    /**
     * Logs a warning message, along with the {@link VolleyError}, with information about the response: statusCode,
     * status line and body. If the {@link VolleyError} is null, logs a warning message and returns.
     *
     * @param errorMessage Message that describes the log.
     * @param volleyError VolleyError response.
     */
    public static void logVolleyError(String errorMessage, VolleyError volleyError)
    {
        if (volleyError == null)
        {
            // Only the message is logged, since there is no error to attach.
            Logger.w(TAG, errorMessage + ". null VolleyError");
            return;
        }

        NetworkResponse response = volleyError.networkResponse;
        if (response == null)
        {
            // Without a network response there is no status or body to report, so only the
            // exception is attached.
            Logger.w(TAG, errorMessage, volleyError);
            return;
        }

        // Reads a header stored under the key StatusLineReason; if that header is absent the value
        // is null and prints as "null".
        String statusLine =
                response.headers == null ?
                        "" :
                        response.headers.get("StatusLineReason");

        // Missing data logs an empty body. Missing headers use the platform charset, because
        // charset parsing needs the header map.
        String body =
                volleyError.networkResponse.data == null ?
                        "" :
                        volleyError.networkResponse.headers == null ?
                                new String(volleyError.networkResponse.data, Charset.defaultCharset()) :
                                getStringWithEncoding(volleyError.networkResponse);

        Logger.w(TAG,
                String.format("%s statusCode: %s%n statusLine: %s%n body: %s%n",
                        errorMessage,
                        volleyError.networkResponse.statusCode,
                        statusLine,
                        body),
                volleyError);
    }

    /*
    * Fetches bytes array in network response and return string with encode found in header if present, else uses default system encode.
    */
    private static String getStringWithEncoding(final NetworkResponse response)
    {
        // Same decoding rule as CernStringRequest: header charset first, platform default if that
        // name is unsupported.
        String result;
        try
        {
            String charset = HttpHeaderParser.parseCharset(response.headers);
            result = new String(response.data, charset);
        }
        catch (UnsupportedEncodingException e)
        {
            result = new String(response.data, Charset.defaultCharset());
        }
        return result;
    }
}
