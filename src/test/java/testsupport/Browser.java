package testsupport;

import android.content.Intent;
import android.os.Bundle;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Plays the browser that shows the sign-in pages: opens the page an app's VIEW intent names
 * (with the headers the app hands to the browser), does not follow the redirect, and turns the
 * redirect's intent URI back into the intent for the app. Keeps its own cookies (not the app's
 * cookie jar), as a browser does: the login pages set them, join-any reads them.
 */
public final class Browser {
    private static final CookieManager cookies = new CookieManager();
    private static final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER).cookieHandler(cookies).build();

    private Browser() {
    }

    /** Opens the page of a VIEW intent and returns the intent its 302 leads back to. */
    public static Intent open(Intent view) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(view.getDataString())).GET();
        Bundle headers = view.getBundleExtra(android.provider.Browser.EXTRA_HEADERS);
        if (headers != null) {
            for (String name : headers.keySet()) {
                request.header(name, headers.getString(name));
            }
        }
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            String location = response.headers().firstValue("Location").filter(l -> response.statusCode() == 302)
                    .orElseThrow(() -> new AssertionError("no redirect from " + view.getDataString() + ": "
                            + response.statusCode() + " " + response.body()));
            Intent intent = Intent.parseUri(location, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            return intent;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Forgets the browser's cookies. */
    public static void clearCookies() {
        cookies.getCookieStore().removeAll();
    }
}
