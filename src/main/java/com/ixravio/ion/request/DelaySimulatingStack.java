package com.ixravio.ion.request;

import javax.net.ssl.SSLSocketFactory;

/**
 * The {@link OkHttpStack} that {@link CernVolley} builds its queues on. Nothing in the app sets a
 * simulated delay, so requests go out at once, as they do through {@link OkHttpStack}.
 */
public class DelaySimulatingStack extends OkHttpStack {

    public DelaySimulatingStack(SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
    }
}
