/*
 * Extends the base application with sign-in state handling. It holds the current authentication
 * state and restores it lazily, either through an authentication manager or, in debug mock mode,
 * from recorded session files. setAuthnState is the entry point for changes: it records the new
 * state and hands the previous and new state to a background thread. That thread builds an intent
 * with user, tenant, session and access-token extras and sends it both implicitly and to each
 * resolved receiver. The access token is fetched over the request queue as a future, either ahead
 * of time via storeAccessToken or on demand while broadcasting. Receivers registered in
 * setupAuthentication react to provisioning changes, to foreground and background switches and,
 * while in the background, to other apps' state broadcasts that report a logout.
 */
package com.ixravio.ion.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.ResponseRecord;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * Implementation of IonApplication that adds authentication.
 */

@Instrumented
public class IonAuthnApplication extends IonApplication {
    private static final String TAG = "IonAuthnApplication";

    /**
     * Upper bound in milliseconds (30 000, so 30 seconds) that getAccessToken waits on the token
     * future.
     */
    private static final long DEFAULT_CAT_TIMEOUT = 30 * 1000L;
    /**
     * Set with encodedPath in retrieveCAT, so it replaces whatever path the base URL carried
     * rather than being appended to it.
     */
    private static final String RETRIEVE_CAT_URL = "api/v2/authn/retrieve_cat";
    /**
     * Value put under AUTHN_BROADCAST_VERSION_EXTRA in every SSO state broadcast that carries
     * extras.
     */
    static public final String AUTHN_BROADCAST_VERSION = "2.0";
    // Keys for extras in the intent broadcast on authentication state change.
    static public final String AUTHN_BROADCAST_VERSION_EXTRA = "com.ixravio.ion.session.AUTH_BROADCAST_VERSION_EXTRA";
    static public final String SESSION_ID_EXTRA = "com.ixravio.ion.session.SESSION_ID";
    static public final String SESSION_CAT_EXTRA = "com.ixravio.ion.session.SESSION_CAT";
    static public final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
    static public final String PRINCIPAL_KEY_EXTRA = "com.ixravio.ion.session.PRINCIPAL_KEY";
    static public final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";
    static public final String REGION_ID_EXTRA = "com.ixravio.ion.session.REGION_ID";
    static public final String REALM_KEY_EXTRA = "com.ixravio.ion.session.REALM_KEY";
    /**
     * Set by backgroundLogoutReceiver when an incoming SSO broadcast reports no session while this
     * app still holds one.
     */
    public static boolean backgroundLogoutOccurred = false;

    /**
     * Set only in debug builds from the debug settings during setupAuthentication; when non-null
     * it wins over the region URL in getBaseUrl.
     */
    String customBaseUrl;
    /**
     * Null until first read; getAuthnState then fills it by restoring authentication, and
     * setAuthnState and backgroundLogoutReceiver overwrite it later.
     */
    protected AuthnState currentAuthnState;
    /**
     * Lets the foreground branch of appStateChangeReceiver unregister backgroundLogoutReceiver
     * only after the background branch registered it.
     */
    boolean isBackgroundLogoutReceiverRegistered = false;
    ConfigurationManager configurationManager;
    AuthenticationManager authenticationManager;
    /**
     * Root of recorded traffic read by setMockUser; set from preferences in debug setup or by
     * setRecordsDirectory.
     */
    private String recordsDirectory;
    /**
     * Prefetched by storeAccessToken and consumed once by getAccessToken; volatile because the
     * writer and the reader can be different threads started by storeAccessTokenAsync and
     * sendSSOBroadcastAsync.
     */
    volatile static Future<String> storedCATFuture;

    /**
     * Runs its work only on the first run after install or data clear. The first-run flag is
     * written false before the shortcut work, so a failure below is not retried. It removes
     * existing dynamic shortcuts, then adds one that opens DebugModeSettingsActivity when pinning
     * is supported.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createShortcut() {
        Logger.d(TAG, "createShortcut");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = sp.getBoolean("ixravio_preference_first_run", true);
        if (!firstRun) {
            return;
        }

        sp.edit().putBoolean("ixravio_preference_first_run", false).apply();

        ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            Logger.d(TAG, "shortcutManager is null");
            return;
        }
        shortcutManager.removeAllDynamicShortcuts();

        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent shortcutIntent = new Intent(getApplicationContext(), DebugModeSettingsActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);

            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(getApplicationContext(), "debugSettings")
                            .setShortLabel("Debug Settings")
                            .setLongLabel("Settings for Debugging")
                            .setIcon(Icon.createWithResource(getApplicationContext(), com.ixravio.ion.ui.R.drawable.ixravio_logo_cropped))
                            .setIntent(shortcutIntent)
                            .build();

            shortcutManager.addDynamicShortcuts(Collections.singletonList(pinShortcutInfo));
        }
        else {
            Logger.d(TAG, "Shortcuts not supported");
        }
    }

    public static String getTag() { return TAG; }
    /**
     * Parses the useSSOAuthentication build setting; any value other than a case-insensitive
     * "true", including null, gives false.
     */
    public static boolean getSSOBuildFlag() { return Boolean.parseBoolean(IonApplication.getInstance().getBuildSettings().getValue("useSSOAuthentication")); }
    /**
     * Counts PIN_REQUIRED and REAUTH_REQUIRED as logged in. It reads the field directly rather
     * than through getAuthnState, so a not yet restored (null) state gives false and triggers no
     * restore.
     */
    public static boolean isLoggedInState() {
        final AuthnState authnState = getInstance().currentAuthnState;
        return authnState == AuthnState.LOGGED_IN || authnState == AuthnState.PIN_REQUIRED || authnState == AuthnState.REAUTH_REQUIRED;
    }
    /**
     * Static entry point to the private setMockUser, used by the mock-mode logout receiver.
     */
    public static void applyMockUser(IonAuthnApplication application) {
        application.setMockUser();
    }

    /**
     * Casts the base singleton, so the running application object must be this class or a
     * subclass, or a ClassCastException follows.
     */
    public static IonAuthnApplication getInstance() {
        return (IonAuthnApplication) IonApplication.getInstance();
    }

    /**
     * Reuses the prefetched future if storeAccessToken left one, else starts a request.
     * retrieveCAT returns null unless the state is LOGGED_IN, and then the token stays null. The
     * wait is bounded by DEFAULT_CAT_TIMEOUT; a timeout, a cancellation from an error response or
     * an interrupt is reported and yields null. The stored future is cleared on every path, so the
     * next call fetches afresh.
     */
    private String getAccessToken() {
        Future<String> cat = storedCATFuture == null ? retrieveCAT() : storedCATFuture;
        String accessToken = null;
        if (cat != null) {
            try {
                accessToken = cat.get(DEFAULT_CAT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.d(TAG, "Exception occured retrieving CAT");
                OrionEventReporterFactory.getInstance().reportException(e, null);
            }
        }
        storedCATFuture = null;
        return accessToken;
    }
    /**
     * Created lazily; resetSSOState nulls it so the next call builds a fresh
     * SSOAuthenticationManager.
     */
    public AuthenticationManager getAuthenticationManager() {
        if (authenticationManager == null) {
            authenticationManager = new SSOAuthenticationManager(this);
        }
        return authenticationManager;
    }
    /**
     * Synchronized on the application so only one caller performs the lazy restore. A pending SSO
     * flag masks the stored state. Otherwise the first call restores with both login and main
     * activity allowed to open; in debug mock mode that just loads the mock user and gives
     * LOGGED_IN.
     */
    public AuthnState getAuthnState() {
        synchronized (this) {
            if (isSSOAuthnStatePending) {
                return AuthnState.AUTH_PENDING;
            }
            if (currentAuthnState == null) {
                currentAuthnState = restoreAuthentication(true, true);
            }
            return currentAuthnState;
        }
    }
    @Override
    public String getBaseUrl() {
        // A debug override set in setupAuthentication takes precedence over the region URL from
        // the security helper.
        if (customBaseUrl != null) {
            return customBaseUrl;
        }
        return IonSecurityRequestHelper.getRegionUrl();
    }
    /**
     * Joins the external storage root, the transactions_directory_key preference (default
     * IxravioTraffic) and a trailing slash, so the default gives <root>/IxravioTraffic/.
     */
    private String getConfiguredRecordingDirectory() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String directoryName = sp.getString("transactions_directory_key", "IxravioTraffic");
        return Environment.getExternalStorageDirectory() + "/" + directoryName + "/";
    }
    public ConfigurationManager getConfigurationManager() {
        // Created on first use and kept for the life of the application.
        if (configurationManager == null) {
            configurationManager = new ConfigurationManagerImpl(IonAuthnApplication.getInstance());
        }
        return configurationManager;
    }
    public String getCustomBaseUrl() {
        return customBaseUrl;
    }
    @Override
    public JsonObject getFrameworkJSCapabilities() {
        JsonObject frameworkCapabilities = super.getFrameworkJSCapabilities();
        JsonObject result = new JsonObject();
        if (frameworkCapabilities == null) {
            frameworkCapabilities = new JsonObject();
        }
        frameworkCapabilities.add("authentication", new JsonPrimitive(true));
        frameworkCapabilities.add("authentication.logout", new JsonPrimitive(true));
        frameworkCapabilities.add("authentication.showSecuritySettings", new JsonPrimitive(true));
        frameworkCapabilities.add("authentication.lock", new JsonPrimitive(true));
        result.add("capabilities", frameworkCapabilities);
        // Common request headers are copied key by key; only Ixravio-App-Version gets a fallback,
        // an empty string when absent.
        final HashMap<String, String> commonHeaders = CernRequest.commonHeaders(this.getApplicationContext());

        final JsonObject headers = new JsonObject();
        headers.add("Ixravio-App-Build", new JsonPrimitive(commonHeaders.get("Ixravio-App-Build")));
        headers.add("Ixravio-App-ID", new JsonPrimitive(commonHeaders.get("Ixravio-App-ID")));
        headers.add("Ixravio-App-Name", new JsonPrimitive(commonHeaders.get("Ixravio-App-Name")));
        headers.add("Ixravio-Device-Model", new JsonPrimitive(commonHeaders.get("Ixravio-Device-Model")));
        headers.add("Ixravio-Device-OS", new JsonPrimitive(commonHeaders.get("Ixravio-Device-OS")));
        headers.add("Ixravio-Time-Zone", new JsonPrimitive(commonHeaders.get("Ixravio-Time-Zone")));
        String appVersion = commonHeaders.get("Ixravio-App-Version");
        headers.add("Ixravio-App-Version", appVersion == null ? new JsonPrimitive("") : new JsonPrimitive(appVersion));

        // Add security headers
        final Map<String, String> securityHeaders = IonSecurityRequestHelper.getSecurityHeaders();
        // Security headers go in only when present, while the client ID is always the fixed value
        // below.
        if(securityHeaders.get("IXRAVIO-DEVICE-ID") != null) {
            headers.add("IXRAVIO-DEVICE-ID", new JsonPrimitive(securityHeaders.get("IXRAVIO-DEVICE-ID")));
        }
        headers.add("IXRAVIO-CLIENT-ID", new JsonPrimitive("Android-1.0.0"));
        if(securityHeaders.get("Ixravio-Tenant-Key") != null) {
            headers.add("Ixravio-Tenant-Key", new JsonPrimitive(securityHeaders.get("Ixravio-Tenant-Key")));
        }
        if(securityHeaders.get("Ixravio-User-Name") != null) {
            headers.add("Ixravio-User-Name", new JsonPrimitive(securityHeaders.get("Ixravio-User-Name")));
        }
        result.add("headers", headers);
        return result;
    }
    @Override
    public IonActivityLifecycleCallbacks getLifecycleCallbacks()  {
        // Supplies authentication-aware activity callbacks in place of the base ones.
        return new IonAuthnActivityLifecycleCallbacks(this);
    }
    @Override
    public synchronized RequestQueue getQueue() {
        // Builds the queue on first use; invalidateRequestQueue and setRecordsDirectory null it so
        // the next call builds a new one.
        if (queue == null) {
            queue = initializeRequestQueue();
        }
        return queue;
    }
    private synchronized RequestQueue initializeRequestQueue() {
        Logger.d(TAG, "initializeRequestQueue");
        // We don't want Volley to keep track of redirects, which Android does by default.
        // We always want to see the result of the redirect ourselves.
        HttpURLConnection.setFollowRedirects(false);

        return CernVolley.newRequestQueue(this, (SSLSocketFactory) null, null);
    }

    public synchronized void invalidateRequestQueue() {
        // Clears the session cookie before dropping the queue, so the next getQueue call starts a
        // new queue.
        CernVolley.clearSessionCookie(this);

        queue = null;
    }
    public boolean isApplicationInForeground() {
        // An unset foreground flag is treated as being in the foreground.
        return appInForeground != null ? appInForeground.get() : true;
    }
    public boolean isFederalDevice() {
        return getConfigurationManager().isFederalDevice();
    }
    @Override
    public boolean isMockMode() {
        return DebugModeSettingsActivity.isMockMode(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts with no state so the first getAuthnState call restores it.
        currentAuthnState = null;
    }

    @Override
    public void onTerminate() {
        // Skipped only in debug mock mode. The receiver is registered only while the app is
        // backgrounded, so it may not be registered here; the catch absorbs that and reports it.
        if (!isDebug || !isMockMode()) {
            try {
                this.unregisterReceiver(backgroundLogoutReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver may already have been unregistered
                Logger.i(TAG, "Unregister of the logout background receiver failed.");
                OrionEventReporterFactory.getInstance().reportException(e, null);
            }
        }

        super.onTerminate();
    }
    @Override
    public void reset() {
        super.reset();
    }
    /**
     * The next getAuthenticationManager call creates a new manager.
     */
    public void resetSSOState() { authenticationManager = null; }

    /**
     * In debug mock mode it bypasses the manager and reports LOGGED_IN after loading the recorded
     * user. Otherwise it delegates with the flags that let the manager open the login or main
     * activity.
     */
    public AuthnState restoreAuthentication(boolean openLoginActivity, boolean openMainActivity) {
        if(isDebug && isMockMode()) {
            Logger.d(TAG, "restoreAuthentication: debug and mock mode");
            setMockUser();
            return AuthnState.LOGGED_IN;
        } else {
            return getAuthenticationManager().restoreAuthentication(openLoginActivity, openMainActivity);
        }
    }
    /**
     * Only when the cached state is exactly LOGGED_IN does it queue a GET to the base host with
     * path api/v2/authn/retrieve_cat and return a future; PIN_REQUIRED, REAUTH_REQUIRED or null
     * give null. The future is set from the "cat" field of a successful JSON reply and cancelled
     * on an error response.
     */
    public Future<String> retrieveCAT() {
        final SettableFuture<String> future = SettableFuture.create();

        if (currentAuthnState == AuthnState.LOGGED_IN) {
            final Uri contentUri = Uri.parse(getBaseUrl()).buildUpon().encodedPath(RETRIEVE_CAT_URL).build();
            CernRequest<JsonObject> catJsonRequest = new CernJsonRequest<JsonObject>(Request.Method.GET, contentUri.toString(),
                    new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                        @Override
                        public void onResponse(CernResponse<JsonObject> response) {
                            Logger.d(TAG, "onResponse() of retrieveCAT");
                            // A reply with no data or no "cat" field leaves the future unset, so a
                            // waiter returns only when its own timeout expires.
                            if (response.data != null && response.data.has("cat")) {
                                future.set(response.data.get("cat").getAsString());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.w(TAG, "onErrorResponse() of retrieveCAT");
                            // Cancelling makes a pending get throw, which getAccessToken reports
                            // and turns into a null token.
                            future.cancel(true);
                        }
                    }, null, JsonObject.class, this) {
            };

            catJsonRequest.getHeaders().put("Accept", "*/*"); // override since json is default response type
            getQueue().add(catJsonRequest);

            return future;
        }

        return null;
    }

    /**
     * Finds each receiver matching the intent and sends it a copy addressed to that component,
     * guarded by the INACTIVITY permission. Explicit broadcasts still reach manifest-declared
     * receivers on Android 8 and later. The passed intent is mutated and ends addressed to the
     * last receiver found.
     */
    public void sendExplicitBroadcast(Intent intent) {
        Context context = getApplicationContext();
        List<ResolveInfo> resolveInfoList;
        // API 33 and later take a ResolveInfoFlags object; older levels take int flags, here 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolveInfoList = context.getPackageManager().queryBroadcastReceivers(intent, compat.PackageManagerOutline.resolveInfoFlags());
        }
        else {
            resolveInfoList = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        }

        // Only receivers holding this permission are delivered the broadcast.
        String cerPermission = "com.ixravio.ion.INACTIVITY";

        for(ResolveInfo ri : resolveInfoList){
            intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            context.sendBroadcast(intent, cerPermission);
        }
    }

    public void sendImplicitBroadcast(Intent intent) {
        Context context = getApplicationContext();
        String cerPermission = "com.ixravio.ion.INACTIVITY";
        // Goes to dynamically registered receivers holding the INACTIVITY permission, without
        // naming a component.
        context.sendBroadcast(intent, cerPermission);
    }
    /**
     * Runs on the thread started by sendSSOBroadcastAsync, so the blocking token wait below stays
     * off the caller's thread. Nothing is sent from a remote process, for an unchanged state, when
     * this app is not the authenticating one, or before the SSO tracker reports its sync
     * completed.
     */
    public void sendSSOBroadcast(final AuthnState previousState, final AuthnState newState, final AuthnResponse inboundAuthnResponse, final ProvisionedTenant tenant) {
        // Only main process broadcasts for SSO state changes.
        if (ProcessUtil.isRemote(this)) {
            return;
        }

        Logger.d(TAG, "sendSSOBroadcast()");
        Logger.d(TAG, "Trying SSO state change from " + previousState + " to " + newState);

        // Only broadcast if we are not broadcasting the same state as previous
        if (newState == previousState
                || !isAuthenticatingApplication
                || !SSOAuthnStateTracker.hasSynchCompleted()) {
            return;
        }

        String sessionId = null;
        User user = null;
        // Only LOGGED_IN, LOGIN_REQUIRED and PIN_REQUIRED are broadcast; any other state, such as
        // REAUTH_REQUIRED, ends here without sending.
        if(newState == AuthnState.LOGGED_IN || newState == AuthnState.LOGIN_REQUIRED || newState == AuthnState.PIN_REQUIRED) {

            if(inboundAuthnResponse!= null) {
                sessionId = inboundAuthnResponse.getSessionId();
                user = inboundAuthnResponse.getUser();
            }

            Logger.d(TAG, "SSO Login state change from " + previousState + " to " + newState);
            Intent intent = new Intent("com.ixravio.ion.security.SSOAuthnState"); // SSO broadcast

            // When newState fails isSSOAuthnState the intent is still sent, but with no extras at
            // all.
            if(newState != null && AuthnState.isSSOAuthnState(newState)) {
                if (previousState != null) {
                    intent.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, previousState.name());
                }
                intent.putExtra(AUTHN_BROADCAST_VERSION_EXTRA, AUTHN_BROADCAST_VERSION);
                intent.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, newState.name());
                if (user != null) {
                    if (user.getUsername() != null) {
                        intent.putExtra(IonAuthnApplication.USER_NAME_EXTRA, user.getUsername());
                    }
                    if (user.getGlobalId() != null) {
                        intent.putExtra(IonAuthnApplication.PRINCIPAL_KEY_EXTRA, user.getGlobalId());
                    }
                }
                if (tenant != null) {
                    if (tenant.tenantId != null) {
                        intent.putExtra(IonAuthnApplication.TENANT_ID_EXTRA, tenant.tenantId);
                    }
                    if (tenant.regionId != null) {
                        intent.putExtra(IonAuthnApplication.REGION_ID_EXTRA, tenant.regionId);
                    }
                    if (tenant.idsp != null) {
                        intent.putExtra(IonAuthnApplication.REALM_KEY_EXTRA, tenant.idsp);
                    }
                }
                // Each extra is added only when its value is non-null, so receivers must handle
                // any of them being absent.
                if (sessionId != null)

                    intent.putExtra(SESSION_ID_EXTRA, sessionId);

                intent.putExtra("com.ixravio.ion.session.APPLICATION_ID", getPackageName());
                // Can block up to 30 seconds waiting for the token; a null token just leaves
                // SESSION_CAT_EXTRA out.
                String accessToken = getAccessToken();
                if (accessToken != null)
                    intent.putExtra(SESSION_CAT_EXTRA, accessToken);
            }

            Logger.d(TAG, "Sending SSO Broadcast");

            sendImplicitBroadcast(intent); // Implicit broadcast

            // Copy of the SSO broadcast with a different action name for the explicit broadcast.
            Intent explicitIntent = new Intent(intent).setAction("com.ixravio.ion.security.SSOAuthnStateX");
            sendExplicitBroadcast(explicitIntent); // Explicit broadcast
        }
    }

    /**
     * Picks the session response and tenant on the calling thread before the worker starts. For
     * LOGIN_REQUIRED with no live response, it uses the copies kept for the logout broadcast, so a
     * logout can still carry user and tenant extras.
     */
    public void sendSSOBroadcastAsync(final AuthnState previousState, final AuthnState newState) {
        Logger.d(TAG, "sendSSOBroadcastAsync()");
        AuthnResponse inboundAuthnResponse;
        ProvisionedTenant tenant;
        if ((newState == AuthnState.LOGIN_REQUIRED)
                && IonAuthnSessionUtils.getAuthnResponse() == null) {
            inboundAuthnResponse = IonAuthnSessionUtils.getLogoutBroadcastAuthnResponse();
            tenant = IonAuthnSessionUtils.getLogoutBroadcastTenant();
        } else {
            inboundAuthnResponse = IonAuthnSessionUtils.getAuthnResponse();
            tenant = IonAuthnSessionUtils.getTenant();
        }
        // A new thread is started per change, so broadcasts from quick successive changes can run
        // concurrently and finish in any order.
        new Thread(() -> sendSSOBroadcast(previousState, newState, inboundAuthnResponse, tenant)).start();
    }

    /**
     * Refuses LOGGED_IN while the session has no user, leaving the state unchanged. AUTH_PENDING
     * only raises the pending flag, so getAuthnState reports AUTH_PENDING while the field keeps
     * its prior value and nothing is broadcast. Any other state clears the flag, replaces the
     * state and broadcasts the change. For example, LOGIN_REQUIRED, then AUTH_PENDING, then
     * LOGGED_IN broadcasts LOGIN_REQUIRED to LOGGED_IN.
     */
    public void setAuthnState(AuthnState nextState) {
        Logger.d(TAG, "setAuthnState - nextState = " + nextState);

        if (IonAuthnSessionUtils.getUser() == null && nextState == AuthnState.LOGGED_IN) {
            Logger.e(TAG, "Not broadcasting LOGGED_IN because user is null - authnResponse is " + IonAuthnSessionUtils.getAuthnResponse() + " and current state is " + currentAuthnState);
            return;
        }

        if (nextState == AuthnState.AUTH_PENDING) {
            isSSOAuthnStatePending = true;
            return;
        }

        isSSOAuthnStatePending = false;
        AuthnState previousState = currentAuthnState;
        currentAuthnState = nextState;
        sendSSOBroadcastAsync(previousState, nextState);
    }
    /**
     * Dropping the queue makes getQueue build a new one, and the mock user is reloaded from the
     * new folder.
     */
    public void setRecordsDirectory(String recordsDirectory) {
        this.recordsDirectory = recordsDirectory;
        this.queue = null;
        setMockUser();
    }
    /**
     * Reads <records>/authn/session and takes the tenant key from the request headers of the first
     * file starting with GET that is neither a .reply nor a .request file. It then loads the first
     * .reply file under <records>/authn/<tenantKey>/session_complete as the session response and
     * stores a tenant with that key and display name Mock. Directory listing order decides which
     * file wins when several match. Any read or parse exception stops the load and is logged.
     */
    private void setMockUser() {
        // Mocks a session from recorded files instead of doing the real authentication flow.
        // Only used in debug mock mode.
        try {
            File sessionFolder = new File(this.recordsDirectory + "/authn/session");
            if (sessionFolder.exists()) {
                Gson gson = new Gson();
                // First find the tenant key to use
                String tenantKey = null;
                File[] sessionFiles = sessionFolder.listFiles();
                if (sessionFiles != null) {
                    for (File sessionFile : sessionFiles) {
                        String filename = sessionFile.getName();
                        if (filename.startsWith("GET") && !filename.contains(".reply") && !filename.contains(".request")) {
                            try (JsonReader jsonReader = new JsonReader(new FileReader(sessionFile))) {
                                ResponseRecord responseRecord = GsonInstrumentation.fromJson(gson, jsonReader, ResponseRecord.class);
                                tenantKey = responseRecord.requestHeaders.get("Ixravio-Tenant-Key");
                            }
                            // Only the first matching file is read, even if its headers hold no
                            // tenant key, in which case nothing further is loaded.
                            break;
                        }
                    }
                }
                if (tenantKey != null) {
                    File sessionCompleteFolder = new File(recordsDirectory + "/authn/" + tenantKey + "/session_complete");
                    File[] subFiles = sessionCompleteFolder.listFiles();
                    if (subFiles != null) {
                        for (File subFile : subFiles) {
                            if (subFile.getName().contains(".reply")) {
                                AuthnResponse authnResponse;
                                try (JsonReader jsonReader = new JsonReader(new FileReader(subFile))) {
                                    authnResponse = GsonInstrumentation.fromJson(gson, jsonReader, AuthnResponse.class);
                                }
                                IonAuthnSessionUtils.setAuthnResponse(this, authnResponse);
                                ProvisionedTenant tenant = new ProvisionedTenant();
                                tenant.tenantId = tenantKey;
                                tenant.tenantDisplay = "Mock";
                                IonAuthnSessionUtils.setTenant(tenant);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Could not set user from file. No user will be in the session", e);
            return;
        }
        Logger.w(TAG, "Could not set user from file. No user will be in the session");
    }

    @Override
    public void setupAuthentication() {
        if (!ProcessUtil.isRemote(this)) {
            ContextCompat.registerReceiver(this, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent provisionIntent) {
                    // One-shot skip flag: the next provisioning broadcast after it is raised is
                    // ignored and the flag is reset, so exactly one broadcast is swallowed each
                    // time.
                    if (ProvisionedTenantStore.ignoreProvisionBroadcast) {
                        ProvisionedTenantStore.ignoreProvisionBroadcast = false;
                        return;
                    }
                    String region = provisionIntent.getStringExtra("REGION_EXTRA");
                    // The environment defaults to production when the extra is missing.
                    boolean isProduction = provisionIntent.getBooleanExtra("ENVIRONMENT_EXTRA", true);
                    DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(new DeviceStorageUtil.DeviceStorageListener() {
                        @Override
                        public void alreadyInProgress() {
                            Logger.i(TAG, "Region retrieval of data map already in progress");
                        }

                        @Override
                        public void onComplete(boolean hasContentUpdated) {
                            // Once regional data is retrieved while in the foreground, the main
                            // activity is launched unless a session exists. It reads the field
                            // directly, so a null, not yet restored state also launches.
                            if (appInForeground.get()) {
                                AuthnState authnState = currentAuthnState;
                                if (authnState != AuthnState.LOGGED_IN
                                        && authnState != AuthnState.PIN_REQUIRED
                                        && authnState != AuthnState.REAUTH_REQUIRED) {
                                    Logger.d(TAG, "Launching main activity from device information retrieval completion");
                                    IonAuthnHelper.launchMainActivity(getInstance().getApplicationContext());
                                }
                            }
                        }
                    }, isProduction, region);
                }
            }, new IntentFilter(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);

            // Register background/foreground receiver
            // Receives background and foreground changes through local broadcasts, in the main
            // process only.
            LocalBroadcastManager.getInstance(this).registerReceiver(appStateChangeReceiver, new IntentFilter("com.ixravio.ion.security.action.APP_IN_BACKGROUND"));
        }

        // recordsDirectory has to be set before setMockUser runs, since the mock load reads it.
        if (isDebug) {
            createShortcut();
            customBaseUrl = DebugModeSettingsActivity.getConfiguredBaseUrl(this);
            DebugModeSettingsActivity.configureLogADB(this);
            recordsDirectory = getConfiguredRecordingDirectory();

            if(isMockMode()) {
                setMockUser();
                ContextCompat.registerReceiver(this, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent authnIntent) {
                        // In mock mode every logout reloads the recorded user, so the recorded
                        // session comes back after each logout.
                        boolean isLogout = AuthnState.isLogout(authnIntent);
                        if(isLogout){
                            applyMockUser(IonAuthnApplication.this);
                        }
                    }
                }, new IntentFilter("com.ixravio.ion.security.AuthnState"), ContextCompat.RECEIVER_EXPORTED);
            }
        }
    }
    /**
     * Fakes a successful activity result carrying the reauthentication request code and hands it
     * straight to the activity; the activity must be an IonAuthnActivity or the cast fails.
     */
    public void startReauthentication(IonActivity activity, String action) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("REQUEST_CODE", AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION);
        ((IonAuthnActivity) activity).onActivityWithResult(new ActivityResult(Activity.RESULT_OK, resultIntent));
    }
    /**
     * Prefetches the token for a later broadcast, setting up the request on the caller's thread;
     * the stored future is null when the state is not LOGGED_IN.
     */
    public void storeAccessToken() { storedCATFuture = retrieveCAT(); }
    /**
     * Same prefetch, moved to a new thread so the caller is not held while the request is queued.
     */
    public void storeAccessTokenAsync() { new Thread(this::storeAccessToken).start(); }
    /**
     * Going to the background calls track(false) and, in the main process with a session, starts
     * listening for other apps' SSO broadcasts. Returning to the foreground calls track(true) if a
     * session exists and drops that listener.
     */
    final BroadcastReceiver appStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "App background state broadcast received with Intent :" + intent.getAction());
            final boolean isInBackground = intent.getBooleanExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", false);
            Logger.d(TAG, "App state has changed to : " + (isInBackground ? "APP_IN_BACKGROUND" : "APP_IN_FOREGROUND"));
            IonApplication app = IonApplication.getInstance();
            // getAuthnState may restore authentication on first use, and it reports AUTH_PENDING
            // while SSO is pending.
            boolean isInLoggedInState = AuthnState.isSessionCreatedState(getAuthnState());
            if (isInBackground) {
                SSOAuthnStateTracker.track(false);
                if (!ProcessUtil.isRemote(app) && isInLoggedInState) {
                    Logger.d(TAG,"Registering background logout receiver");
                    ContextCompat.registerReceiver(app, backgroundLogoutReceiver,
                            new IntentFilter("com.ixravio.ion.security.SSOAuthnState"), ContextCompat.RECEIVER_EXPORTED);
                    isBackgroundLogoutReceiverRegistered = true;
                }
            } else {
                if (isInLoggedInState) {
                    SSOAuthnStateTracker.track(true);
                }
                if (!ProcessUtil.isRemote(app) && isBackgroundLogoutReceiverRegistered) {
                    try {
                        Logger.d(TAG,"Unregistering background logout receiver");
                        // The flag is cleared before unregistering, so a failed unregister still
                        // leaves it false and is only reported.
                        isBackgroundLogoutReceiverRegistered = false;
                        app.unregisterReceiver(backgroundLogoutReceiver);
                    } catch(IllegalArgumentException e) {
                        Logger.i(TAG, "Unregister of the logout background receiver failed.");
                        OrionEventReporterFactory.getInstance().reportException(e, null);
                    }
                }
            }
        }
    };
    /**
     * Acts only when an incoming broadcast reports no session while this app still holds one. It
     * marks a background logout and sets LOGIN_REQUIRED directly rather than through
     * setAuthnState, so no broadcast is sent back out.
     */
    final BroadcastReceiver backgroundLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ProcessUtil.isRemote(context)) {
                return;
            }
            AuthnState state = AuthnState.getCurrent(intent);
            Logger.d(TAG, "Background logout caught by "+getInstance().getPackageName()+" broadcasted current state="+state+" this app's current state="+getAuthnState());
            if (!AuthnState.isSessionCreatedState(state) && AuthnState.isSessionCreatedState(getAuthnState())) {
                Logger.d(TAG, "Background logout caught by "+getInstance().getPackageName());
                backgroundLogoutOccurred = true;
                currentAuthnState = AuthnState.LOGIN_REQUIRED;
            }
        }
    };

    /**
     * Reacts to session-check results on the current activity; the private constructor lets only
     * the enclosing class create instances.
     */
    public static class IonSessionCheckHandler implements SessionCheckHandler {
        private final IonAuthnApplication ionApplication;

        private IonSessionCheckHandler(IonAuthnApplication ionApplication) {
            this.ionApplication = ionApplication;
        }

        @Override
        public void onSuccess(SessionCheckHandler.Status status){
            SSOAuthnStateTracker.synchCompleted();
            Activity current = ionApplication.getCurrentActivity();
            if (current instanceof IonActivity) {
                IonActivity activity = (IonActivity) current;
                if(activity.getDialogs()!= null) {
                    activity.getDialogs().hideProgressDialog();
                }
                ionApplication.getAuthenticationManager().startUnlock(activity);
            }
        }

        @Override
        public boolean onFailure(){
            Activity current = ionApplication.getCurrentActivity();
            if (current instanceof IonActivity) {
                IonActivity activity = (IonActivity) current;
                if(activity.getDialogs() != null) {
                    activity.getDialogs().hideProgressDialog();
                }
            }
            return false;
        }
    }
}
