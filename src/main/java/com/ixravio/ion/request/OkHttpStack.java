/*
 * Implements Volley's BaseHttpStack on top of OkHttp. Each executeRequest call builds a fresh
 * OkHttpClient, copies Volley's URL, headers, method and body into an OkHttp request, runs it
 * synchronously and converts the reply into a Volley HttpResponse. The constructor prepares the
 * optional TLS setup once, and later clients reuse that socket factory and trust manager. Cookies
 * are shared through the process-wide default CookieHandler, not held per instance. Method mapping
 * and body creation are done by two static helpers during request building.
 */
package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.ixravio.ion.log.Logger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.net.CookieHandler;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Instrumented
public class OkHttpStack extends BaseHttpStack
{
    private final SSLSocketFactory mSslSocketFactory;
    /**
     * Stays null when no socket factory is given, or when the default trust manager cannot be
     * obtained; in the second case the failure is only logged.
     */
    private X509TrustManager trustManager = null;

    private static final String TAG = OkHttpStack.class.getSimpleName();

    public OkHttpStack(SSLSocketFactory sslSocketFactory)
    {
        this.mSslSocketFactory = sslSocketFactory;
        if (sslSocketFactory != null)
        {
            String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            try
            {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
                // Initializing with a null KeyStore loads the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore)null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // The first X509TrustManager found is kept, because OkHttp's sslSocketFactory
                // overload takes an X509TrustManager alongside the factory.
                for (TrustManager trustManager : trustManagers)
                {
                    if (trustManager instanceof X509TrustManager)
                    {
                        this.trustManager = (X509TrustManager)trustManager;
                        break;
                    }
                }

            }
            catch (NoSuchAlgorithmException|KeyStoreException e)
            {
                Logger.d(TAG, "Unable to create Trust Manager when SSL Socket Factory is not null: " + e.getMessage());
            }
        }
    }

    @Override
    public HttpResponse executeRequest(
            com.android.volley.Request<?> request,
            Map<String, String> headers
    ) throws IOException, AuthFailureError
    {
        // A new builder per call means no connection pool or client settings carry over between
        // requests.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        if (mSslSocketFactory != null)
        {
            clientBuilder.sslSocketFactory(mSslSocketFactory, trustManager);
        }

        // If present, set the cookie handler.
        final CookieHandler cookieHandler = java.net.CookieHandler.getDefault();
        // CookieHandler.getDefault() is process-wide, so cookies stored by one request are seen by
        // later ones; CernVolley.initCookies installs a CookieManager there. Without a handler, no
        // cookies are sent or stored.
        if (cookieHandler != null)
        {
            clientBuilder.cookieJar(new JavaNetCookieJar(cookieHandler));
        }

        // Set timeouts.
        final long requestTimeoutMs = request.getTimeoutMs();
        // All three phases share the Volley timeout: a 5000 ms request timeout allows up to 5000
        // ms each to connect, read and write, not 5000 ms in total.
        clientBuilder.connectTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS);

        final Request.Builder okHttpRequestBuilder = new Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        // The request's own headers are added first and the extra headers map second;
        // HeaderAddingConsumer skips null values.
        request.getHeaders().forEach(
                new HeaderAddingConsumer(okHttpRequestBuilder, 0));

        headers.forEach(
                new HeaderAddingConsumer(okHttpRequestBuilder, 1));

        // Throws IllegalStateException for an unknown method code before any network call is made.
        setConnectionParametersForRequest(okHttpRequestBuilder, request);
        // Build the request.
        Request okHttpRequest = OkHttp3Instrumentation.build(okHttpRequestBuilder);

        // Create the client and execute the request.
        final OkHttpClient client = clientBuilder.build();
        // execute() blocks the calling thread until the response headers arrive, or throws
        // IOException on a timeout or I/O error.
        final Response okHttpResponse = (!(client instanceof OkHttpClient) ? client.newCall(okHttpRequest)
                : OkHttp3Instrumentation.newCall(client, okHttpRequest)).execute();

        final Headers responseHeaders = okHttpResponse.headers();

        final ArrayList<Header> responseHeadersList = new ArrayList<>();
        final int responseHeaderSize = responseHeaders.size();
        // Headers are copied by index, so repeated names such as Set-Cookie stay separate entries
        // in their original order.
        for (int i = 0; i < responseHeaderSize; i++) {
            final String name = responseHeaders.name(i);
            final String value = responseHeaders.value(i);
            responseHeadersList.add(new Header(
                    name,
                    value
            ));
        }

        final ResponseBody okHttpResponseBody = okHttpResponse.body();

        // contentLength() is -1 when the length is unknown; the body stream is returned unread for
        // the caller to consume.
        return new HttpResponse(
                okHttpResponse.code(),
                responseHeadersList,
                okHttpResponseBody == null ? -1 : (int) okHttpResponseBody.contentLength(),
                okHttpResponseBody == null ? null : okHttpResponseBody.byteStream()
        );
    }

    private static void setConnectionParametersForRequest(Request.Builder builder, com.android.volley.Request<?> request) throws AuthFailureError
    {
        switch (request.getMethod())
        {
            // Deprecated GET-or-POST method: a body is sent only if the request has one.
            case com.android.volley.Request.Method.DEPRECATED_GET_OR_POST:
                // Under the deprecated method code, a non-null post body makes the request a POST;
                // with no body, the builder keeps its default GET.
                byte[] postBody = request.getPostBody();
                if (postBody != null)
                {
                    builder.post(RequestBody.create(
                            MediaType.parse(request.getPostBodyContentType()),
                            postBody
                    ));
                }
                break;
            case com.android.volley.Request.Method.GET:
                builder.get();
                break;
            case com.android.volley.Request.Method.DELETE:
                builder.delete();
                break;
            case com.android.volley.Request.Method.POST:
                builder.post(OkHttpStack.createRequestBody(request));
                break;
            case com.android.volley.Request.Method.PUT:
                builder.put(OkHttpStack.createRequestBody(request));
                break;
            case com.android.volley.Request.Method.HEAD:
                builder.head();
                break;
            case com.android.volley.Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case com.android.volley.Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case com.android.volley.Request.Method.PATCH:
                builder.patch(OkHttpStack.createRequestBody(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Supplies bodies for POST, PUT and PATCH, which OkHttp does not accept without a request
     * body.
     */
    private static RequestBody createRequestBody(com.android.volley.Request<?> request) throws AuthFailureError
    {
        final byte[] body = request.getBody();
        if (body == null)
        {
            Logger.e("OkHttpStack", "Sending empty body for request method " + request.getMethod() + " that requires a " +
                                             "body but null was provided");
            // A null body becomes a zero-length body carrying the request's content type and is
            // logged as an error rather than failing the call.
            return RequestBody.create(new byte[0], MediaType.parse(request.getBodyContentType()));
        }

        return RequestBody.create(body, MediaType.parse(request.getBodyContentType()));
    }
}
