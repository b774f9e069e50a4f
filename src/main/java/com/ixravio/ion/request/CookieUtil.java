package com.ixravio.ion.request;

import android.content.Context;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * Shares the cookies of the app's requests with its web views.
 */
public final class CookieUtil {

    private CookieUtil() {
    }

    /**
     * Copies every cookie of the request queue's cookie store into the web view cookie manager,
     * so pages opened in a web view carry the same session.
     */
    public static synchronized void copyCookiesToWebview(Context context) {
        CernVolley.initCookies(context);
        CookieStore store = CernVolley.cookieManager.getCookieStore();
        android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
        for (URI uri : store.getURIs()) {
            for (HttpCookie cookie : store.get(uri)) {
                StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
                if (cookie.getPath() != null) {
                    value.append("; path=").append(cookie.getPath());
                }
                if (cookie.getSecure()) {
                    value.append("; secure");
                }
                webCookies.setCookie(uri.toString(), value.toString());
            }
        }
        webCookies.flush();
    }
}
