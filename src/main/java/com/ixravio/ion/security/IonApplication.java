package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;
import com.ixravio.ion.util.PRNGFixes;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The type Ion application.
 *
 * Provides lifecycle hooks in order to detect application stage crossings and provide for
 * some global application state (user is logged out).
 */
public abstract class IonApplication extends MultiDexApplication {

    /**
     * Broadcast action for indicating Ion application background state has changed.
     */
    public static final String ACTION_APP_IN_BACKGROUND = "com.ixravio.ion.security.action.APP_IN_BACKGROUND";
    /**
     * Broadcast intent extra bundled with {@link #ACTION_APP_IN_BACKGROUND}.  If true, the device is in the background, else,
     * the application's main activity is visible.
     */
    public static final String EXTRA_IS_APP_IN_BACKGROUND = "com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND";
    private static final String TAG = IonApplication.class.getSimpleName();
    /**
     * Whether the APP_DISPLAYED event has already been reported.
     */
    static boolean appDisplayed;
    /**
     * Assigned in onCreate and null before then.
     */
    private static IonApplication instance;
    /**
     * Boolean flag to identify if the application is in the foreground.
     */
    protected final AtomicBoolean appInForeground = new AtomicBoolean(false);
    /**
     * Security string encryption
     */
    protected Encryption encryption;
    /**
     * Whether or not this is a debug build
     */
    protected boolean isDebug;

    /**
     * Whether or not this application is configured for local authentication
     */
    protected boolean isLocalAuthenticatingApplication;

    /**
     * Whether or not this application is responsible for app-level authentication.
     */
    protected boolean isAuthenticatingApplication;

    /**
     * Whether or not Ion is in the process of an SSO authentication.
     */
    protected boolean isSSOAuthnStatePending = false;
    /**
     * Volley request queue associated with this activity.
     */
    protected RequestQueue queue;
    /**
     * Build settings of this instance of the application
     */
    protected BuildSettings buildSettings;
    /**
     * Weak reference to the current activity
     */
    WeakReference<Activity> currentWeakActivity;




    /**
     * Get the singleton instance
     *
     * @return Application handle
     */
    public static IonApplication getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }

    public HashMap<String, Boolean> getApplicationJSCapabilities() {
        // Empty by default. Each call returns a new map.
        return new HashMap<>();
    }

    /**
     * Gets the base url of the application's middleware.
     * It is assumed that all URLs in this application are relative to the base.
     *
     * @return the base url
     */
    public abstract String getBaseUrl();

    /**
     * Gets build settings.
     *
     * @return build settings of the instance
     */
    public BuildSettings getBuildSettings() {
        return buildSettings;
    }


    /**
     * Get current Activity
     *
     * @return The current Activity
     */
    public Activity getCurrentActivity() {
        return currentWeakActivity == null ? null : currentWeakActivity.get();
    }

    /**
     * Retrieves the application's Encryption object.
     *
     * @return Encryption configured with the set of salts that were built in to the build
     */
    public synchronized Encryption getEncryption() {
        // Built lazily on first use and synchronized so concurrent callers share one instance.
        // reset() clears it, so the next call rebuilds it.
        if (encryption == null) {
            Logger.d(TAG, "Setting up encryption");
            try {
                final byte[] hmac = EncryptionHelper.getSalt("hmacsalt", this);
                final byte[] filekey = EncryptionHelper.getSalt("salt", this);
                final String passwordseed = EncryptionHelper.getSecureString("passwordseed", this);

                encryption = new Encryption(filekey, hmac, passwordseed.toCharArray());
            } catch (final EncryptionException e) {
                // An encryption setup failure is wrapped unchecked and reaches every caller of
                // getEncryption.
                throw new RuntimeException("Failed to create app encryption", e);
            }
        }
        return encryption;
    }

    public JsonObject getFrameworkJSCapabilities() {
        return new JsonObject();
    }

    /***
     * Retrieves the IonActivityLifecycleCallbacks object.
     *
     * @return IonActivityLifecycleCallbacks configured to handle ActivityLifecycle callbacks
     */
    public IonActivityLifecycleCallbacks getLifecycleCallbacks() {
        // Each call creates a new callbacks object. onCreate registers exactly one.
        return new IonActivityLifecycleCallbacks(this);
    }

    /**
     * Retrieves the application's volley request queue.
     *
     * @return the shared {@link RequestQueue} instance
     */
    public synchronized RequestQueue getQueue() {
        return queue;
    }

    /**
     * Update the internal state of the app being in the background, and broadcast the change to async listeners.
     *
     * @param isAppInBackground true if the app is has moved from a foreground state to a background stage
     */
    public void handleAppStateChange(final boolean isAppInBackground) {
        // The flag flips only on a real change. Going to the background requires foreground to be
        // true, and going to the foreground requires it to be false. Repeated calls with the same
        // value send no broadcast.
        if (appInForeground.compareAndSet(isAppInBackground, !isAppInBackground)) {
            // Create new intent and send as local broadcast
            final Intent intent = new Intent(ACTION_APP_IN_BACKGROUND);
            intent.putExtra(EXTRA_IS_APP_IN_BACKGROUND, isAppInBackground);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            Logger.d(TAG, "Change in App background state occurred, so broadcasting with appInBackground: " + isAppInBackground);
        }
    }

    /**
     * @return true if debug settings are enabled
     */
    public boolean isDebugBuild() {
        return this.isDebug;
    }

    /**
     * @return true if this is configured for local authentication
     */
    public boolean isLocalAuthenticatingApplication() {
        return this.isLocalAuthenticatingApplication;
    }

    /**
     * @return true if mock mode is enabled
     */
    public boolean isMockMode() {
        // only certain application types will enable mockMode
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OrionEventReporterFactory.getInstance().reportEvent("APP_WILL_LAUNCH",
                "GENERAL", null);

        Logger.d(TAG, "Starting application");

        // Set before the build settings reads below, which go through getInstance().
        instance = this;
        // Clears any activity, queue and encryption left from an earlier state before setup
        // begins.
        reset();

        // Apply the PRNG fixes before any encryption is set up
        try {
            // Any Throwable, including errors, is wrapped so that startup fails outright.
            PRNGFixes.apply();
        } catch (final Throwable e) {
            throw new RuntimeException("Error installing", e);
        }

        // Must come before the two getValue calls below, which read it through getInstance().
        buildSettings = new BuildSettings(this);

        final String debugSettingsEnabled = IonApplication.getInstance().getBuildSettings().getValue("enableDebugSettings");
        final String localAuth = IonApplication.getInstance().getBuildSettings().getValue("localAuthenticationApp");

        // A missing setting, or any value other than case-insensitive "true", leaves the flag
        // false.
        isDebug = debugSettingsEnabled != null && Boolean.parseBoolean(debugSettingsEnabled);
        isLocalAuthenticatingApplication = localAuth != null && Boolean.parseBoolean(localAuth);

        boolean isRemoteProcess = ProcessUtil.isRemote(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P, a WebView data directory cannot be shared between processes. The
            // process name suffix gives each process its own, kept across launches.
            WebView.setDataDirectorySuffix(getProcessName());
        }
        // Enable WebView debugging if this is a debug build and avoid this in a remote process
        if (isDebug && !isRemoteProcess) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Runs after build settings and flags are set, so subclass setup can read them.
        setupAuthentication();

        // Don't report start event if remote process
        if (!isRemoteProcess) {
            // Only a non-remote process is marked as the authenticating application here.
            this.isAuthenticatingApplication = true;
            OrionEventReporterFactory.getInstance().reportEvent("START_APPLICATION",
                    "GENERAL", null);
        }

        // Register activity lifecycle callbacks
        registerActivityLifecycleCallbacks(getLifecycleCallbacks());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Resets the IonApplication to the state as if the application was just started.
     */
    public void reset() {
        // Build settings and flags are kept. Only the activity reference, the queue and encryption
        // are dropped.
        currentWeakActivity = null;
        queue = null;
        encryption = null;
    }

    /**
     * Set whether this application instance is responsible for managing app-level authentication.
     *
     * @param isAuthenticatingApplication whether this application instance is responsible for managing app-level
     *                                    authentication
     */
    public void setIsAuthenticatingApplication(boolean isAuthenticatingApplication) {
        this.isAuthenticatingApplication = isAuthenticatingApplication;
    }

    /**
     * Stash the shared {@link RequestQueue} instance
     * <p>
     * Makes the volley request queue global across the entire application.
     *
     * @param queue queue
     */
    public synchronized void setQueue(final RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Perform Ion application specific hook ups to the application lifecycle.
     */
    public abstract void setupAuthentication();
}
