/*
 * Runs CernVolley requests against a JDK HttpServer on a loopback port. /item answers JSON with a
 * custom header and records the User-Agent; /denied answers 401 and counts its hits. Each test
 * adds a CernJsonRequest to a fresh queue, waits until the Recorder listener sees
 * onRequestFinished, and then checks the parsed response or the error.
 */
package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

import testsupport.WaitUntil;

@RunWith(RobolectricTestRunner.class)
public class CernVolleyTest {

    /** The shape of the JSON the server answers. */
    static class Item {
        /**
         * Named as the keys in /item's JSON body, which fills them with "lamp" and 3.
         */
        String name;
        int count;
    }

    /** Records what reaches the listener. */
    static class Recorder<T> extends CernResponseListenerImpl<CernResponse<T>> {
        CernResponse<T> response;
        VolleyError error;
        /**
         * Set by onRequestFinished; the tests poll it and read the other two fields only after it
         * turns true.
         */
        boolean finished;

        @Override
        public void onResponse(CernResponse<T> response) {
            this.response = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }

        @Override
        public void onRequestFinished() {
            finished = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's handler thread; a count of 1 after the 401 shows the request was
     * not sent again.
     */
    private final AtomicInteger deniedHits = new AtomicInteger();
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String userAgent;
    private HttpServer server;
    private RequestQueue queue;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/item", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().add("X-Item-Version", "7");
            answer(exchange, 200, "{\"name\":\"lamp\",\"count\":3}");
        });
        server.createContext("/denied", exchange -> {
            deniedHits.incrementAndGet();
            answer(exchange, 401, "{}");
        });
        server.start();
        // The URLs are plain http, so no socket factory is passed.
        queue = CernVolley.newRequestQueue(app, (SSLSocketFactory) null, null);
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop(0);
    }

    @Test
    public void jsonResponseIsParsedWithStatusAndHeaders() {
        Recorder<Item> recorder = new Recorder<>();
        queue.add(new CernJsonRequest<>(url("/item"), recorder, Item.class, app));

        WaitUntil.until(() -> recorder.finished);
        assertNull(recorder.error);
        assertEquals(200, recorder.response.statusCode);
        assertEquals("7", recorder.response.headers.get("X-Item-Version"));
        assertEquals("lamp", recorder.response.data.name);
        assertEquals(3, recorder.response.data.count);
        assertEquals(app.getPackageName() + "/1", userAgent);
    }

    @Test
    public void statusErrorReachesOnErrorResponseWithoutRetry() {
        Recorder<Item> recorder = new Recorder<>();
        queue.add(new CernJsonRequest<>(url("/denied"), recorder, Item.class, app));

        WaitUntil.until(() -> recorder.finished);
        assertNull(recorder.response);
        assertNotNull(recorder.error.networkResponse);
        assertEquals(401, recorder.error.networkResponse.statusCode);
        assertEquals(1, deniedHits.get());
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length passed is the byte count, which sets Content-Length; for "{}" it is 2.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
