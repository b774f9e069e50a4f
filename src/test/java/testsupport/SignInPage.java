package testsupport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Plays the browser for the sign-in stand-in pages: opens the page a Custom Tab was asked to show, with
 * the headers the app attached and the browser's own cookie (not the app's cookie jar), and returns the
 * app intent that the page's 302 points at.
 */
public final class SignInPage {

    /** The browser's cookie of the sign-in service (set by the login pages, read by join-any). */
    private static String browserCookie;

    private SignInPage() {
    }

    public static Intent follow(Intent viewIntent) throws Exception {
        Uri url = viewIntent.getData();
        StringBuilder request = new StringBuilder("GET ").append(url.getEncodedPath());
        if (url.getEncodedQuery() != null) {
            request.append('?').append(url.getEncodedQuery());
        }
        request.append(" HTTP/1.1\r\nHost: ").append(url.getHost()).append(':').append(url.getPort())
                .append("\r\nConnection: close\r\n");
        Bundle headers = viewIntent.getBundleExtra(Browser.EXTRA_HEADERS);
        if (headers != null) {
            for (String key : headers.keySet()) {
                request.append(key).append(": ").append(headers.getString(key)).append("\r\n");
            }
        }
        if (browserCookie != null) {
            request.append("Cookie: ").append(browserCookie).append("\r\n");
        }
        request.append("\r\n");
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String status = in.readLine();
            if (status == null || !status.contains(" 302")) {
                throw new AssertionError(url + " answered " + status);
            }
            String location = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                String name = line.substring(0, line.indexOf(':')).trim();
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Location")) {
                    location = value;
                } else if (name.equalsIgnoreCase("Set-Cookie")) {
                    browserCookie = value.split(";", 2)[0];
                }
            }
            return Intent.parseUri(location, Intent.URI_INTENT_SCHEME);
        }
    }

    /** Forgets the browser's sign-in cookie. */
    public static void clearCookies() {
        browserCookie = null;
    }
}
