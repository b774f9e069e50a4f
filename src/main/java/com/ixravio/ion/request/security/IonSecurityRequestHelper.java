package com.ixravio.ion.request.security;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A static class that builds the security headers for requests and manages the session cookie.
 */
public final class IonSecurityRequestHelper {

    public static final String IXRAVIO_DEVICE_ID = "IXRAVIO-DEVICE-ID";
    public static final String IXRAVIO_TENANT_KEY = "Ixravio-Tenant-Key";
    public static final String IXRAVIO_USER_NAME = "Ixravio-User-Name";

    private static final String COOKIE = "Cookie";
    private static final String IXRAVIO_USER = "Ixravio-User";
    private static final String TAG = IonSecurityRequestHelper.class.getSimpleName();
    /**
     * Used both to write the session cookie and to build the Cookie header. getSessionId searches
     * for the same literal text, so the two must stay equal.
     */
    private static final String SESSION_COOKIE_PREFIX = "_ion_server_session=";

    /**
     * Get the region Url for the logged in user. This could return null if no user is currently logged in.
     */
    public static String getRegionUrl() {
        // A custom base URL from the application always wins over the tenant's region. Returns
        // null when there is no tenant or the tenant has no region ID.
        IonApplication app = IonApplication.getInstance();
        String url = app instanceof IonAuthnApplication ? ((IonAuthnApplication) app).getCustomBaseUrl() : null;
        if (url == null) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                String regionId = tenant.regionId;
                if (regionId != null) {
                    url = getRegionUrl(tenant.prod, regionId);
                }
            }
        }
        return url;
    }

    /**
     * Get the region Url for the provided region id. A custom base URL of the application takes precedence.
     */
    public static String getRegionUrl(boolean isProd, String regionId) {
        IonApplication app = IonApplication.getInstance();
        String url = app instanceof IonAuthnApplication ? ((IonAuthnApplication) app).getCustomBaseUrl() : null;
        // The environment table is used only when there is no custom base URL. When getRegionUrl()
        // reaches this method, it has already found no custom URL, so that path always does the
        // environment lookup.
        return url == null ? app.getBuildSettings().getEnvironments().getRegionUrl(isProd, regionId) : url;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private IonSecurityRequestHelper() {
    }

    /**
     * Adds security headers to the request. The user name is added to the header along with the tenant ID and the
     * device ID. If the user is in discovery workflow then the device ID is not added.
     *
     * @param request The {@link CernRequest} for the headers to be added to.
     */
    public static <T> void addSecurityHeaders(CernRequest<T> request) {
        Map<String, String> map = getSecurityHeaders();
        // putAll overwrites request headers that have the same name but never removes any. A
        // header missing from the new map, such as the tenant key when no tenant is set, keeps
        // whatever value the request already had.
        request.getHeaders().putAll(map);
    }

    /**
     * Adds the sessions id to the security headers.
     *
     * @param sessionId The session Id.
     * @param headers   The map of headers.
     */
    public static void addSessionIdToSecurityHeaders(String sessionId, Map<String, String> headers) {
        // Replaces any Cookie header already in the map rather than appending to it. A null
        // session ID produces the literal text _ion_server_session=null.
        headers.put(COOKIE, SESSION_COOKIE_PREFIX + sessionId);
    }

    /**
     * Returns the environment server root URL for all of the regions.
     *
     * @param isProduction true if production URL is needed, false if you want non-production URL.
     * @return The base URL.
     */
    public static String getDefaultBaseUrl(boolean isProduction) {
        IonApplication app = IonApplication.getInstance();
        String url = app instanceof IonAuthnApplication ? ((IonAuthnApplication) app).getCustomBaseUrl() : null;
        if (url == null) {
            url = app.getBuildSettings().getDefaultBaseUrl(isProduction);
            // An empty or missing URL is tolerated only for a local authenticating application,
            // which gets that value back. Every other application fails here.
            if (NullCheckUtils.isNullOrEmpty(url) && !app.isLocalAuthenticatingApplication()) {
                throw new IllegalStateException("Unable to determine the baseURL for package " + app.getPackageName() + ". Ensure that the package and flavors are correctly configured in the buildsettings.json file in the assets directory.");
            }
        }
        return url;
    }

    /**
     * Returns the sign-on URLs for all of the regions.
     *
     * @param isProduction true if production URL is needed, false if you want non-production URL.
     * @return The map of sign-on URLs
     */
    public static Map<String, String> getEnvironmentUrls(boolean isProduction) {
        return IonApplication.getInstance().getBuildSettings().getEnvironments().getEnvironmentUrls(isProduction);
    }

    /**
     * Return an MD5 hash of the session Id, or an empty string if there is no session Id.
     */
    public static String getMd5HashOfSessionId() {
        String sessionId = getSessionId();

        // The "null" check covers a cookie stored through setSessionId(null), because string
        // concatenation writes the word null as the value. Otherwise the result is 32 lowercase
        // hex characters, which is the 16-byte MD5 digest.
        return sessionId == null || sessionId.equals("null") ? "" : new String(Hex.encodeHex(DigestUtils.md5(sessionId)));
    }

    /**
     * Generate the security headers that must be set for any requests to the authorized system. This includes the device
     * ID, user, and tenant ID.
     * <p>The device ID is not added while in the discovery workflow or when there is no certificate.
     * <p>This provides 'IXRAVIO-DEVICE-ID'.
     * <p>This provides 'Ixravio-Tenant-Key'.
     * <p>This provides 'Ixravio-User-Name' and 'Ixravio-User'.
     * @return The security headers
     */
    public static Map<String, String> getSecurityHeaders() {
        // A new map is built on every call, so it reflects the session state at that moment.
        // Nothing is cached between requests.
        Map<String, String> securityHeaders = new HashMap<>();
        // The device ID is left out entirely during the discovery workflow, even when a
        // certificate exists.
        if (!IonAuthnSessionUtils.isInDiscoveryWorkflow()) {
            final ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
            // Use the tenant's certificate to retrieve the device's identifier
            String deviceId = tenantInfo == null ? null : CertUtil.getDeviceIdentifier(tenantInfo.prod, tenantInfo.regionId);
            if (!StringUtils.isBlank(deviceId)) {
                Logger.d(TAG, "Adding IXRAVIO_DEVICE_ID: " + deviceId);
                securityHeaders.put(IXRAVIO_DEVICE_ID, deviceId);
            } else {
                Logger.d(TAG, "Not adding IXRAVIO_DEVICE_ID. No certificate.");
            }
        }

        // The tenant ID is read once here and reused below for the qualified user header.
        String tenantId = IonAuthnSessionUtils.getTenantId();
        if (!StringUtils.isBlank(tenantId)) {
            securityHeaders.put(IXRAVIO_TENANT_KEY, tenantId);
        }

        // supply the user name, qualified with the tenant ID when there is one
        User user = IonAuthnSessionUtils.getUser();
        if (user != null) {
            String username = user.getUsername();
            if (!StringUtils.isBlank(username)) {
                securityHeaders.put(IXRAVIO_USER_NAME, username);
                // Ixravio-User is sent only when both parts are present. For example, user name
                // user1 and tenant t1 give user1@t1. Without a tenant, only Ixravio-User-Name is
                // sent.
                if (!StringUtils.isBlank(tenantId)) {
                    securityHeaders.put(IXRAVIO_USER, username + "@" + tenantId);
                }
            }
        }

        return securityHeaders;
    }

    /**
     * Attempt to find the session cookie.
     *
     * @return The session ID, or null if it can't be found.
     */
    public static String getSessionId() {
        Logger.d(TAG, "getSessionId");
        // Every failure path below logs and leaves this null. The method never throws for a
        // missing tenant, handler, URL or cookie.
        String sessionId = null;

        ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
        if (tenantInfo != null && tenantInfo.regionId != null) {

            // Locate the session ID cookie for the desired region. The best way to do that is to delegate to the
            // CookieHandler to do the work. It will know all that needs to be known about cookie matching. If no
            // cookie handler is set, then we have a problem.
            CookieHandler cookieHandler = CookieHandler.getDefault();
            if (cookieHandler == null) {
                Logger.i(TAG, "getSessionId no cookie handler set");
            } else {

                // Compute the base URL for the tenant's region; without one there is no session ID to find.
                String baseUrl = getRegionUrl(tenantInfo.prod, tenantInfo.regionId);
                if (baseUrl != null) {

                    // URIFY that base URL.
                    URI baseUri;
                    try {
                        // A malformed region URL is reported and treated as having no session.
                        baseUri = new URI(baseUrl);
                    } catch (URISyntaxException ex) {
                        Logger.e(TAG, "getSessionId invalid base URL", ex);
                        OrionEventReporterFactory.getInstance().reportException(ex, null);
                        baseUri = null;
                    }

                    if (baseUri != null) {
                        // Ask the  cookie handler to return all the cookies that match the regional server
                        Map<String, List<String>> cookies;
                        try {
                            // The empty request header map means the handler matches cookies on
                            // the URI alone.
                            cookies = cookieHandler.get(baseUri, new HashMap<>());
                        } catch (IOException e) {
                            Logger.e(TAG, "getSessionId error reading cookies found for: " + baseUri, e);
                            OrionEventReporterFactory.getInstance().reportException(e, null);
                            cookies = null;
                        }

                        if (cookies == null || cookies.entrySet().isEmpty()) {
                            Logger.i(TAG, "getSessionId no cookies found for: " + baseUri);
                        } else {
                            // Search for a session cookie in the set of cookies
                            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                                Logger.v(TAG, "getSessionId checking values for cookie: " + entry.getKey());
                                for (String value : entry.getValue()) {
                                    // lastIndexOf takes the last session cookie within one value,
                                    // so if a header line carries it twice, the later one wins.
                                    // Example: a=1; _ion_server_session=abc; b=2 yields abc.
                                    int startIndex = value.lastIndexOf("_ion_server_session=");
                                    if (startIndex >= 0) {
                                        // Pan forward to the first semicolon after the cookie prefix that is there; this is
                                        // the end of the cookie.
                                        int endIndex = value.indexOf(';', startIndex);
                                        // A cookie at the end of the value has no trailing
                                        // semicolon, so the value runs to the end of the string.
                                        if (endIndex == -1) {
                                            endIndex = value.length();
                                        }
                                        // Retrieve the whole cookie, excluding the prefix itself; that's our new value.
                                        sessionId = value.substring(startIndex + "_ion_server_session=".length(), endIndex);
                                        Logger.v(TAG, "session ID found");
                                        break;
                                    }
                                }
                                // Stops at the first entry that holds a session cookie; later
                                // entries are not examined.
                                if (sessionId != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Logger.i(TAG, "No tenant and/or region set yet.");
        }

        // Hand the session ID back to the caller; this could be null if there is no session ID.
        return sessionId;
    }

    /**
     * Update the session ID.
     *
     * @param sessionId The session ID to put next to the region's base URL.
     */
    public static void setSessionId(String sessionId) {
        Logger.d(TAG, "Setting the session ID to a new value");

        // Unlike getSessionId, this throws when the tenant, region or cookie handler is missing.
        // It also reads the tenant through getTenant rather than getTenantInfo.
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        if (tenant == null || tenant.regionId == null) {
            throw new RuntimeException("No tenant and/or region set yet.");
        } else {

            // Find the cookie handler and throw an exception if there is none.
            CookieHandler cookieHandler = CookieHandler.getDefault();
            if (cookieHandler == null) {
                throw new RuntimeException("No CookieHandler set yet.");
            } else {

                // Compute the base URI that corresponds to the cookie we need to set or update.
                URI baseUrl;
                try {
                    baseUrl = new URI(getRegionUrl(tenant.prod, tenant.regionId));
                } catch (URISyntaxException ex) {
                    Logger.e(TAG, "getSessionId invalid base URL", ex);
                    OrionEventReporterFactory.getInstance().reportException(ex, null);
                    baseUrl = null;
                }

                if (baseUrl != null) {

                    // Build a set of cookie headers to stuff into the cookie handler
                    Map<String, List<String>> headers = new HashMap<>();
                    List<String> values = new LinkedList<>();
                    // The cookie carries no attributes, so the handler derives domain, path and
                    // lifetime from baseUrl.
                    values.add(SESSION_COOKIE_PREFIX + sessionId);
                    headers.put("Set-Cookie", values);

                    try {

                        // Press that cookie into the cookie handler
                        cookieHandler.put(baseUrl, headers);
                    } catch (IOException ex) {
                        Logger.e(TAG, "Failed to update session cookie: ", ex);
                        // The IOException is reported and swallowed, and the caller is not told
                        // the cookie was not stored.
                        OrionEventReporterFactory.getInstance().reportException(ex, null);
                    }
                }
            }
        }
    }
}
