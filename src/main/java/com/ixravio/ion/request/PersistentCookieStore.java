/*
 * Files cookies by host URI (scheme plus host) in a map, writes the whole map as JSON to a private
 * preferences file after each change, and reads it back in the constructor. add, remove and
 * removeAll change the map and save it; get and getCookies only read it and leave expired cookies
 * out. Each public instance method is synchronized, so the map is not read and changed at once
 * from two threads.
 */
package com.ixravio.ion.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A {@link CookieStore} that keeps its cookies in the app's preferences as JSON (through
 * {@link HttpCookieSerializer} and {@link HttpCookieDeserializer}), so they outlive the process.
 * Cookies are filed by the host they came from.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFERENCES = "com.ixravio.ion.request.PersistentCookieStore";
    private static final String COOKIES_KEY = "cookies";
    /**
     * Full generic type, so Gson uses the HttpCookie adapters for each list element.
     */
    private static final Type STORED_TYPE = new TypeToken<HashMap<URI, List<HttpCookie>>>() { }.getType();

    private final SharedPreferences preferences;
    /**
     * One registration per direction: toJson in save, fromJson in the constructor.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(HttpCookie.class, new HttpCookieSerializer())
            .registerTypeAdapter(HttpCookie.class, new HttpCookieDeserializer())
            .create();
    private final HashMap<URI, List<HttpCookie>> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String json = preferences.getString(COOKIES_KEY, null);
        if (json != null) {
            HashMap<URI, List<HttpCookie>> stored = gson.fromJson(json, STORED_TYPE);
            stored.forEach(new MapPopulatingConsumer(cookies, 0));
        }
    }

    /**
     * Files the cookies of a URI that have not expired into the map.
     */
    public static void putCookiesForUri(HashMap map, URI uri, List list) {
        // Example: three cookies with one expired put the other two; with all expired nothing is
        // put, so an older entry for that URI stays as it was.
        List<HttpCookie> live = new ArrayList<>();
        for (Object cookie : list) {
            if (!((HttpCookie) cookie).hasExpired()) {
                live.add((HttpCookie) cookie);
            }
        }
        if (!live.isEmpty()) {
            map.put(uri, live);
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI key = hostUri(uri);
        List<HttpCookie> list = cookies.get(key);
        if (list == null) {
            list = new ArrayList<>();
            cookies.put(key, list);
        }
        // HttpCookie equality is name, domain and path: a newer cookie replaces the older one.
        list.remove(cookie);
        // An expired cookie is not kept but still takes out its equal one above; the key goes when
        // its list is left empty.
        if (!cookie.hasExpired()) {
            list.add(cookie);
        } else if (list.isEmpty()) {
            cookies.remove(key);
        }
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> found = new ArrayList<>();
        String host = uri.getHost();
        URI key = hostUri(uri);
        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                boolean matches = cookie.getDomain() != null && host != null
                        ? HttpCookie.domainMatches(cookie.getDomain(), host)
                        : entry.getKey().equals(key);
                // The same cookie may be filed under several hosts; contains keeps one copy.
                if (matches && !cookie.hasExpired() && !found.contains(cookie)) {
                    found.add(cookie);
                }
            }
        }
        return found;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> all = new ArrayList<>();
        for (List<HttpCookie> list : cookies.values()) {
            for (HttpCookie cookie : list) {
                if (!cookie.hasExpired() && !all.contains(cookie)) {
                    all.add(cookie);
                }
            }
        }
        return all;
    }

    @Override
    public synchronized List<URI> getURIs() {
        return new ArrayList<>(cookies.keySet());
    }

    /**
     * Removes the cookie filed under the URI's host, or wherever it is filed when the URI is null.
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = false;
        for (Iterator<Map.Entry<URI, List<HttpCookie>>> it = cookies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<URI, List<HttpCookie>> entry = it.next();
            // A null URI searches every host's list and takes out each equal copy.
            if (uri == null || entry.getKey().equals(hostUri(uri))) {
                removed |= entry.getValue().remove(cookie);
                if (entry.getValue().isEmpty()) {
                    it.remove();
                }
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        save();
        return hadCookies;
    }

    private void save() {
        // Writes the whole map each time; apply updates the in-memory preferences at once and
        // writes the file in the background.
        preferences.edit().putString(COOKIES_KEY, gson.toJson(cookies, STORED_TYPE)).apply();
    }

    private static URI hostUri(URI uri) {
        try {
            return new URI(uri.getScheme() == null ? "http" : uri.getScheme(), uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            // Parts that do not form a valid URI leave it filed as given.
            return uri;
        }
    }
}
