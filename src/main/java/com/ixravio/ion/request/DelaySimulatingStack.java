package com.ixravio.ion.request;

import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * An {@link OkHttpStack} that can hold every request back for a set time before sending it, to
 * try the app on a slow network. No delay is set unless {@link #setDelayMillis(long)} is called.
 */
public class DelaySimulatingStack extends OkHttpStack {

    private static volatile long delayMillis;

    public DelaySimulatingStack(SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
    }

    /**
     * Sets the time each request waits before it is sent; 0 sends at once.
     */
    public static void setDelayMillis(long delay) {
        delayMillis = delay;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> headers)
            throws IOException, AuthFailureError {
        if (delayMillis > 0) {
            SystemClock.sleep(delayMillis);
        }
        return super.executeRequest(request, headers);
    }
}
