/*
 * Checks that cookies given to one CookieManager are seen by another built on a new
 * PersistentCookieStore over the same application, so they must come from what the store keeps.
 * Also checks that an expired cookie is removed from the store.
 */
package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    /**
     * Only matched against cookie domain and path; no connection is made to it.
     */
    private static final URI SERVER = URI.create("http://localhost:18080/api/v2/session");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cookiesSurviveANewStore() throws IOException {
        receive("_ion_server_session=abc; Path=/");

        assertEquals(Collections.singletonList("_ion_server_session=abc"), cookieHeader(newManager()));
    }

    @Test
    public void expiredCookieIsGoneFromANewStore() throws IOException {
        receive("_ion_server_session=abc; Path=/");
        // Max-Age=0 expires the cookie set by the first call.
        receive("_ion_server_session=abc; Path=/; Max-Age=0");

        assertEquals(Collections.emptyList(), cookieHeader(newManager()));
    }

    private void receive(String setCookie) throws IOException {
        newManager().put(SERVER, Collections.singletonMap("Set-Cookie", Collections.singletonList(setCookie)));
    }

    private CookieManager newManager() {
        return new CookieManager(new PersistentCookieStore(app), CookiePolicy.ACCEPT_ALL);
    }

    private static List<String> cookieHeader(CookieManager manager) throws IOException {
        Map<String, List<String>> headers = manager.get(SERVER, Collections.emptyMap());
        // A missing Cookie key and an empty list both give the empty list that the expiry test
        // compares with.
        return headers.getOrDefault("Cookie", Collections.emptyList());
    }
}
