package testsupport;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Browser;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the browser for the sign-in stand-in pages: opens the page a Custom Tab was asked to show, with
 * the headers the app attached and the browser's sign-in cookie, and returns the app intent that the
 * page's 302 points at.
 */
public final class SignInPage {

    /** The browser's cookie of the sign-in service (set by the login pages, read by join-any). */
    private static String browserCookie;

    private SignInPage() {
    }

    public static Intent follow(Intent viewIntent) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(viewIntent.getDataString()).openConnection();
        c.setInstanceFollowRedirects(false);
        Bundle headers = viewIntent.getBundleExtra(Browser.EXTRA_HEADERS);
        if (headers != null) {
            for (String key : headers.keySet()) {
                c.setRequestProperty(key, headers.getString(key));
            }
        }
        if (browserCookie != null) {
            c.setRequestProperty("Cookie", browserCookie);
        }
        try {
            if (c.getResponseCode() != 302) {
                throw new AssertionError(viewIntent.getDataString() + " answered " + c.getResponseCode());
            }
            String cookie = c.getHeaderField("Set-Cookie");
            if (cookie != null) {
                browserCookie = cookie.split(";", 2)[0];
            }
            return Intent.parseUri(c.getHeaderField("Location"), Intent.URI_INTENT_SCHEME);
        } finally {
            c.disconnect();
        }
    }

    /** Forgets the browser's sign-in cookie. */
    public static void clearCookies() {
        browserCookie = null;
    }
}
