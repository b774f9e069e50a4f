/*
 * Lets the user pick which provisioned tenant to sign in with, and drives the sign-in, join-any
 * and tenant-removal flows that start from that choice. onResume branches on the current intent's
 * action: no action shows or auto-selects tenants, a joined action matches the returned extras to
 * a stored tenant, and a login-request action shows the list without a new background
 * authorization. Tenant choice flows through IonAuthnSessionUtils into the authentication manager,
 * and results come back through onActivityWithResult, which either finishes the screen or
 * deprovisions the session tenant. The intent's action and the resumeFromDeprovision flag are
 * shared state that tells the next onResume which path to take, and refreshTenantList rebuilds the
 * grouped list from ProvisionedTenantStore.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.AccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An activity which allows a user to select which tenant they wish to log in with.
 */
public class TenantManagementActivity extends IonActivity {
    /**
     * Log tag, the simple class name.
     */
    private static final String TAG = TenantManagementActivity.class.getSimpleName();
    /**
     * Grouped list of tenants; its adapter is replaced on each refreshTenantList call.
     */
    private ExpandableListView expandableListView;
    /**
     * Weak self-reference assigned in onCreate and read by discoveryFoundReceiver, which is
     * null-checked because the receiver is created before onCreate runs.
     */
    private WeakReference<TenantManagementActivity> weakReference;
    // a flag to indicate that auto-authentication is happening after tenant deletion
    private boolean resumeFromDeprovision = false;

    /**
     * Sets up the layout and list, and registers the discovery receiver that onDestroy
     * unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        forceOverflowMenu();
        super.onCreate(savedInstanceState);
        weakReference = new WeakReference<>(this);

        // Reported once per creation, not on each resume.
        OrionEventReporterFactory.getInstance().reportEvent("BADGE_SCREEN_DISPLAYED", "GENERAL", null);
        setContentView(R.layout.activity_tenant_management);
        expandableListView = findViewById(R.id.tenantList);
        // group headers are not collapsible
        expandableListView.setOnGroupClickListener(new TenantGroupClickListener());

        // Listen for notices from the background discovery.
        LocalBroadcastManager.getInstance(this).registerReceiver(discoveryFoundReceiver,
            new IntentFilter(ProvisionedTenantStore.DISCOVERY_FOUND_ACTION));
    }

    /**
     * onResume runs after this, so the replaced intent's action picks the branch taken there.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // updates the intent returned by getIntent() with newIntent.
        setIntent(newIntent);
    }

    /**
     * Runs on every return to the screen; the branch chosen depends on getIntent's action, which
     * other methods here rewrite to steer this method.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume called");

        // If a system message is shown, no tenant handling runs on this resume.
        boolean systemMessageDisplayed = SystemMessage.displaySystemMessage(this);

        if (!systemMessageDisplayed) {
            // get the original intent info
            Intent intent = getIntent();
            // A null intent is treated the same as an intent with no action.
            final String action = intent != null ? intent.getAction() : null;

            if (action == null) {
                //0. Case : Activity started through a start activity
                Logger.d(TAG, "onResume: Called through start activity");
                // The flag is true after a deprovision started from onActivityWithResult, so the
                // screen only refreshes instead of starting discovery and a background login.
                initializeTenantScreen(resumeFromDeprovision);
            } else if (action.equalsIgnoreCase("com.ixravio.ion.security.JOINED_ACTION")) {
                //1. Case : Joined Any
                Logger.d(TAG, "onResume: JoinAny invoked this activity");

                // obtain all the provisions found currently in device
                List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
                // The extras come from the custom tab return; a null bundle is handled in
                // resumeFromJoinAnyAttempt by showing the list.
                resumeFromJoinAnyAttempt(intent.getExtras(), tenants);
            } else if (action.equalsIgnoreCase("com.ixravio.ion.security.LOGIN_REQUEST_ACTION")) {
                //2. Case : Activity started after cancelling login or deprovisioning
                Logger.d(TAG, "onResume: Called through cancelling login or deprovisioning");
                // Passing true skips the discovery rebuild and the background authorize request
                // and only reloads the list.
                initializeTenantScreen(true);
            }
        }
    }

    /**
     * Initializes the tenant screen when user have come through 3 different cases
     *
     * @param resumedFromDeprovision when user comes from deprovisioning.
     */
    private void initializeTenantScreen(boolean resumedFromDeprovision) {
        // Background discovery is skipped both after deprovisioning and while the device is a
        // migration candidate.
        if (!resumedFromDeprovision && !DeviceStorageUtil.isCandidateForMigration()) {
            DeviceStorageUtil.getInstance().rebuildDeviceMapThroughDiscoveryAsync(null, false);
        }

        // reset deprovisioning value
        resumeFromDeprovision = false;

        // Read after the flag reset, so the emptiness check reflects the store as it is now.
        final List<ProvisionedTenant> provisionedTenants = ProvisionedTenantStore.getAll();
        if (!provisionedTenants.isEmpty()) {
            // In successful deprovisioning case we will refresh after user returns from home activity
            if (resumedFromDeprovision) {
                // refreshTenantList also hides any progress dialog still showing from the
                // deprovision request.
                refreshTenantList();
            } else {
                // Check if we can authenticate via a background authorize request
                AuthenticationManager authenticationManager = IonAuthnApplication.getInstance().getAuthenticationManager();
                // When a background authorize session starts, the list is hidden behind a progress
                // dialog until the result arrives; when it cannot start, the missing-browser error
                // is shown.
                if (authenticationManager.initializeAuthSession(this)) {
                    expandableListView.setVisibility(View.GONE);
                    getDialogs().showProgressDialog();
                } else {
                    // Warn user if no CCT available.
                    WeakReference<TenantManagementActivity> weakActivity = new WeakReference<>(this);
                    // Holds the activity only weakly so the dialog listener does not keep a
                    // destroyed activity alive.
                    getDialogs().showChromeMissingError(new ForwardingClickListener(0, weakActivity));
                }
            }
        }
        else {
            //0. Suspicious case: Preventing the case of starting the activity with brand new session
            // where the tenant store is empty. Bring user to the same state when the user launched the app.
            finish();
        }
    }

    /**
     * Uses the application context, so callers need not supply one.
     */
    public void joinSession(Bundle extras, ProvisionedTenant tenant, Runnable postLogin) {
        joinSession(extras, tenant, postLogin, IonAuthnApplication.getInstance().getApplicationContext());
    }

    /**
     * Starts sign-in with a chosen tenant unless already logged in; extras must be non-null
     * because its "code" value is read once the pre-login hooks finish. Logged-in callers instead
     * get an INVALID_AUTHN_FLOW report and the screen finishes.
     */
    public void joinSession(Bundle extras, ProvisionedTenant tenant, Runnable postLogin, Context context) {
        // Reset the background logout flag.
        IonAuthnApplication.backgroundLogoutOccurred = false;
        // ensure the application is in the correct authn state before handling the join any request
        if (IonAuthnApplication.getInstance().getAuthenticationManager().getAuthnState() != AuthnState.LOGGED_IN) {
            // The tenant is stored and the old authn response cleared before the request queue is
            // reset, so later requests use the new tenant.
            OrionEventReporterFactory.getInstance().reportEvent("BADGE_SELECTED", "GENERAL", null);
            Logger.d(TAG, "Join any session found tenant: " + tenant);
            IonAuthnSessionUtils.setTenant(tenant);
            IonAuthnSessionUtils.setAuthnResponse(this, null);
            IonAuthnApplication.getInstance().invalidateRequestQueue();

            // Login continues only from the version checker's dialog callback; the pre-login hooks
            // run first and completeLogin is posted to the UI thread once they finish.
            VersionChecker.checkVersion(this, (dialog, which) -> {
                final ListenableFuture result = IonAuthnHelper.executePreLoginHooks();
                result.addListener(() -> {
                    completeLogin(extras.getString("code"), tenant);
                }, new UIExecutor());
                // The supplied executor ignores the command it is given and calls postLogin
                // directly, so postLogin runs on the thread that dispatches the listener rather
                // than through UIExecutor.
                if (postLogin != null) {
                    result.addListener(
                        postLogin,
                        command -> postLogin.run()
                    );
                }
            });
        } else {
            OrionEventReporterFactory.getInstance()
                .reportEvent("INVALID_AUTHN_FLOW", "SECURITY", null);
            // Leaves the screen instead of starting a second login over an existing session.
            finish();
        }
    }

    /**
     * Load Provision Store and seperate the tenants based on environment type (production or nonproduction)
     *
     * @return Hashmap of tenant list for group view
     */
    private HashMap<String, List<ProvisionedTenant>> loadTenants() {
        // HashMap iteration order, not insertion order, decides which group the adapter shows
        // first.
        HashMap<String, List<ProvisionedTenant>> tenants = new HashMap<>();
        List<ProvisionedTenant> allTenants = ProvisionedTenantStore.getAll();

        // Empty groups are left out, so with only production tenants the map has one key and the
        // adapter draws no group headers.
        List<ProvisionedTenant> prodTenants = ProvisionedTenantStore.filterTenants(allTenants, true);
        if (!prodTenants.isEmpty()) {
            tenants.put(getString(R.string.tenant_production), prodTenants);
        }
        List<ProvisionedTenant> nonprodTenants = ProvisionedTenantStore.filterTenants(allTenants, false);
        if (!nonprodTenants.isEmpty()) {
            tenants.put(getString(R.string.tenant_nonproduction), nonprodTenants);
        }

        return tenants;
    }

    /**
     * Resolves which stored tenant a join-any return refers to and signs in with it, retries once
     * with the only tenant, or falls back to the list.
     */
    private void resumeFromJoinAnyAttempt(Bundle bundleFromCct, List<ProvisionedTenant> provisions) {
        // Marks the asynchronous join-any step finished before any branch runs, including the
        // null-extras branch.
        SSOAuthnStateTracker.synchCompleted();  // async behavior complete
        if (bundleFromCct == null) {
            refreshTenantList();
        } else {
            // get the single provision from the list that matched with the information from the join any intent's extras
            ProvisionedTenant matchedTenant = ProvisionedTenantStore.findTenant(
                bundleFromCct.getString("tenantId"),
                bundleFromCct.getString("idsp"),
                null,
                bundleFromCct.getString("principalUri"),
                provisions, true);

            // Second, looser match: tenant id and idsp only, ignoring the principal URI.
            if (matchedTenant == null) {
                // Try and login even if the bound user's principal uid is not found within the stored provisions.
                matchedTenant = ProvisionedTenantStore.findTenant(
                    bundleFromCct.getString("tenantId"),
                    bundleFromCct.getString("idsp"),
                    null,
                    null,
                    provisions, true);
            }

            // Passing no postLogin means only completeLogin runs after the hooks.
            if (matchedTenant != null) {
                // if we found it, join the session
                joinSession(bundleFromCct, matchedTenant, null);
            } else {
                // case where the join any attempt failed
                Logger.d(TAG, "onResume: An unsuccessful join any attempt");

                // If there is only one tenant, then auto-login with that provision to retry join any.
                if (IonAuthnHelper.attemptAutoLogin && provisions.size() == 1) {
                    // Cleared first so this single-tenant retry happens at most once until the
                    // flag is set again elsewhere.
                    IonAuthnHelper.attemptAutoLogin = false;
                    IonAuthnSessionUtils.setTenant(provisions.get(0));
                    // Re-set the action in the intent so this isn't considered an unsuccessful join any
                    getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
                    // With the action changed, the next onResume takes the login-request branch
                    // and calls initializeTenantScreen(true) rather than treating the return as
                    // another join-any.
                    IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, null, false);
                }
                else{
                    // Neither match found and no single-tenant retry, so the user picks manually.
                    refreshTenantList();
                }
            }
        }
    }

    /**
     * Shows a Volley error dialog with retry and logout buttons after a failed completeLogin
     * request.
     */
    private void showLoginErrorDialog(final VolleyError error) {

        CernVolley.logVolleyError("error after logging in", error);

        // Both buttons use the same listener type, told apart only by the second argument, 0 for
        // the retry listener and 1 for the logout listener.
        DialogInterface.OnClickListener retryListener = new TenantDialogListener(this, 0);
        DialogInterface.OnClickListener logoutListener = new TenantDialogListener(this, 1);
        getDialogs().showVolleyErrorWithLogoutOption(error, logoutListener, retryListener);
    }

    /**
     * Clears the intent before recreating so the joined action is not processed again.
     */
    static void retryLoginAfterError(TenantManagementActivity activity, DialogInterface dialog, int which) {
        activity.setIntent(null);
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_RETRY_FAILED_LOGIN", "SECURITY", null);
        activity.recreate();
    }

    /**
     * Logs out against the region of the last tenant's session, or just rebuilds the screen when
     * no tenant info exists.
     */
    static void handleLoginErrorLogout(TenantManagementActivity activity, DialogInterface dialog, int which) {
        activity.setIntent(null);

        ProvisionedTenant lastTenant = IonAuthnSessionUtils.getTenantInfo();
        if (lastTenant != null) {
            // The region URL is derived from the tenant's production flag and region id.
            SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(lastTenant.prod, lastTenant.regionId));
        }
        else {
            activity.recreate();
        }
    }

    /**
     * Group headers are not collapsible: the click is always consumed.
     */
    static boolean consumeGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true tells ExpandableListView the click was handled, so groups stay as
        // refreshTenantList expanded them.
        return true;
    }

    /**
     * Relaunches the activity's own intent with CLEAR_TOP after cleaning up its dialogs, if the
     * activity is still reachable.
     */
    static void restartActivity(WeakReference<TenantManagementActivity> weakActivity, DialogInterface dialog, int which) {
        // The activity may already be collected, in which case nothing is started.
        TenantManagementActivity activity = weakActivity.get();
        if (activity != null) {
            // The current intent is reused with its action, so the restarted screen's onResume
            // follows the same branch; a fresh intent has no action and takes the plain start
            // path.
            Intent intent = activity.getIntent();
            if (intent == null) {
                intent = new Intent(activity, TenantManagementActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Dialogs are cleaned up before the relaunch so none outlive the old screen.
            DialogController dialogs = activity.getDialogs();
            if (dialogs != null) {
                dialogs.cleanup();
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Exchanges the access code for an SSO session, and reports the outcome back through
     * onActivityWithResult with request code LOGIN_REQUEST_DEFAULT.
     */
    public void completeLogin(String accessCode, final ProvisionedTenant tenant) {
        // This intent may have been left over from before web authn.
        // Onresume will use this to determine what should be running
        // based on the result of this call.

        Intent existingIntent = getIntent();

        if (existingIntent == null) {
            // A fresh intent is used when none exists, so the request-finished callback always has
            // one to report with.
            existingIntent = new Intent(this, TenantManagementActivity.class);
        }

        // Only weakly held, so onRequestFinished may find it gone and build another.
        final WeakReference<Intent> weakIntent = new WeakReference<>(existingIntent);

        // If the request cannot be started, the intent is cleared and the activity rebuilt instead
        // of waiting for callbacks.
        if (!SSOLoginManager.completeLogin(this, new CernResponseListenerImpl<CernResponse<SSOAuthnResponse>>() {

            // Set true only at the very end of onResponse, so an early return or an error response
            // reports RESULT_CANCELED.
            private boolean success = false;

            @Override
            public void onResponse(CernResponse<SSOAuthnResponse> response ) {
                OrionEventReporterFactory.getInstance().reportEvent("LOGIN_COMPLETE", "SECURITY", null);

                AuthnResponse authnResponse = response.data.toAuthnResponse();
                // The response gets the current server session id and is marked as SSO before
                // being stored as the session's authn response.
                authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authnResponse.setIsSSOSession(true);

                IonAuthnSessionUtils.setAuthnResponse(TenantManagementActivity.this, authnResponse);

                // Either a missing session tenant or a missing tenant argument stops here with
                // success still false, so onRequestFinished reports a cancelled result.
                if (IonAuthnSessionUtils.getTenant() == null || tenant == null) {
                    OrionEventReporterFactory.getInstance().reportEvent("INVALID_AUTHN_FLOW", "SECURITY", null);
                    Logger.d(TAG, "tenant is null with authnResponse " + authnResponse.toString() + " \nAborting login to prevent downstream errors");
                    return;
                }

                // Based upon the authorize response, determine if we can enable screen capture.
                allowInsecureWindowCapability = authnResponse.getCapabilities().screenCaptureEnabled();

                // A failed store update is logged and reported but does not stop the login;
                // cookies, status and success are still set.
                try {
                    ProvisionedTenantStore.update(tenant.tenantId, tenant.idsp, tenant.adminIdsp, tenant.isSharedTenant(), authnResponse,
                        TenantManagementActivity.this);
                } catch (IOException e) {
                    Logger.w(TAG, "During provisioning update: " + e.getMessage());
                    OrionEventReporterFactory.getInstance().reportException(e, null);
                }

                // Set the fresh cookies for use in the webview widgets.
                CookieUtil.copyCookiesToWebview(TenantManagementActivity.this);

                // Records the completed status and tracks the SSO state as succeeded.
                SSOLoginManager.setCompleteLoginStatus(authnResponse);
                OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_SUCCESSFUL", "SECURITY", null);
                success = true;
                SSOAuthnStateTracker.track(true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_FAILED", "SECURITY", null);
                // The failure is also reported as cancelled by onRequestFinished, since success
                // stays false.
                showLoginErrorDialog(error);
            }

            @Override
            public void onRequestFinished() {
                // Runs after either onResponse or onErrorResponse and turns the outcome into an
                // activity result.
                Intent intent = weakIntent.get();

                if (intent == null) {
                    intent = new Intent(TenantManagementActivity.this, TenantManagementActivity.class);
                }

                // LOGIN_REQUEST_DEFAULT makes a successful result finish this screen in
                // onActivityWithResult. Example: a successful response gives RESULT_OK with that
                // code, so the screen finishes; an error gives RESULT_CANCELED and the screen
                // stays.
                intent.putExtra("REQUEST_CODE", AuthenticationConstants.LOGIN_REQUEST_DEFAULT);

                // report the login result
                ActivityResult result = new ActivityResult(success ? RESULT_OK : RESULT_CANCELED, intent);
                onActivityWithResult(result);
            }

        }, accessCode)) {
            // setIntent(null) drops the leftover action so the rebuilt screen does not resume the
            // same flow.
            setIntent(null);
            recreate();
        }
    }

    /**
     * Central handler for results from login, provisioning, deprovisioning login and force logout,
     * plus the completeLogin report.
     */
    @Override
    public void onActivityWithResult(ActivityResult activityResult) {
        AuthenticationConstants.IonActivityResult ionResult = new AuthenticationConstants.IonActivityResult(activityResult);
        final WeakReference<TenantManagementActivity> weakActivity = new WeakReference<>(this);
        final int reqCode             = ionResult.getRequestCode();
        final int resultCode          = ionResult.getResultCode();

        Logger.d(TAG, "doActivityResult request code = " +  reqCode + " result code = " +
                resultCode);

        // Force-logout results never reach the success branches, even with RESULT_OK.
        if (resultCode == RESULT_OK && reqCode != SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
            // Request code 12 is what the add-tenant menu item sends, so a finished provisioning
            // also closes this screen.
            if (reqCode == AuthenticationConstants.LOGIN_REQUEST_DEFAULT || reqCode == 12) {
                // the user logged in or provisioned a tenant, so finish up
                Logger.d(TAG, "onActivityResult finishing login activity");
                finish();

            } else {
                // Keep the tenant to deprovision
                final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();

                dialogs.showProgressDialog();
                // Set before the request so that the next onResume with no action only refreshes
                // the list; it stays set if the request fails.
                resumeFromDeprovision = true;
                // Success arrives as a no-content response; the session is deleted and the tenant
                // dropped from the store before the list is rebuilt.
                ProvisioningApiClient.deprovisionTenant(new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>(){
                    @Override
                    public void onNoContent(CernResponse<AccessCodeResponse> response) {
                        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_INITIATED_DEPROVISION", "SECURITY", null);
                        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);

                        // Remove the deprovisioned tenant from the store.
                        ProvisionedTenantStore.remove(tenant);

                        // refreshTenantList clears the intent action and reloads the page
                        refreshTenantList();
                        // Acknowledgment is shown after the refresh so it sits over the rebuilt
                        // list.
                        dialogs.showAcknowledgment(getResources().getString(R.string.tenant_delete_successful), null);
                        dialogs.hideProgressDialog();

                        // Starts the getting started experience when the user has no tenants.
                        if (ProvisionedTenantStore.getAll().isEmpty()) {
                            // With no tenants left, the getting-started flow replaces this
                            // screen's content.
                            IonAuthnHelper.startGettingStarted(TenantManagementActivity.this);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the store and session are left unchanged and only the
                        // progress dialog is dismissed.
                        dialogs.hideProgressDialog();
                    }

                }, this, tenant);
            }
        } else {
            // could discover that the CCT authorize request failed (i.e. sso disabled), or
            // could discover that Chrome is not installed which would leave us here
            if (resultCode == SSOLoginManager.CHROME_CUSTOM_TAB_RESULT_FAILED) {
                // Only the custom tab failure code shows an error; other cancelled results are
                // logged and ignored.
                getDialogs().showChromeMissingError(new ForwardingClickListener(0, weakActivity));
            }
            Logger.d(TAG, "onActivityResult cancelled, sso disabled or chrome not installed");
        }
    }

    /**
     * After the default back handling, the device home screen is launched in a new task instead of
     * returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // back button on sso login screen should go out to the home screen
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the inflated add-tenant and about items visible.
        getMenuInflater().inflate(R.menu.tenant_selection_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adding a tenant starts a fresh provisioning workflow and opens the access code screen
        // with request code 12.
        if (R.id.menu_item_add_location == item.getItemId()) {
            OrionEventReporterFactory.getInstance().reportEvent("ADD_TENANT_SELECTED", "GENERAL", null);
            Logger.d(TAG,
                "onOptionsItemSelected: User clicked the Add Tenant Button in the Action Bar. Beginning Provisioning Workflow.");
            // Stored before the activity starts so the access code screen finds a new workflow
            // status.
            IonAuthnSessionUtils.setProvisioningWorkflow(new ProvisioningWorkflowStatus());
            Intent intent = new Intent(this, AccessCodeActivity.class);
            // onActivityWithResult treats a successful result with this code as finished.
            intent.putExtra("REQUEST_CODE", 12);
            startActivityWithResult(intent);
            return true;
        }
        if (item.getItemId() == R.id.menu_item_about_app) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }
        Logger.d(TAG, "onOptionsItemSelected: Menu item click not handled.");
        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryFoundReceiver);
    }

    /**
     * Expandable list adapter over the group-name-to-tenants map; group order follows the map's
     * key set at construction time.
     */
    public class TenantListAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final HashMap<String, List<ProvisionedTenant>> tenants;
        private final List<String> groups;

        public TenantListAdapter(Context context, HashMap<String, List<ProvisionedTenant>> tenants) {
            this.context = context;
            // Group order is fixed when the adapter is built; later map changes are not reflected
            // in groups.
            this.groups = new ArrayList<>(tenants.keySet());
            this.tenants = tenants;
        }

        /**
         * Sets the chosen tenant as the session tenant, then starts a deprovisioning login whose
         * result arrives in onActivityWithResult; the adapter's context must be a
         * TenantManagementActivity, which refreshTenantList supplies.
         */
        static void confirmDeprovision(TenantListAdapter adapter, ProvisionedTenant tenant, DialogInterface dialog, int which) {
            IonAuthnSessionUtils.setTenant(tenant);
            IonAuthnApplication.getInstance().getAuthenticationManager()
                    .deprovisioningLogin((TenantManagementActivity) adapter.context);
        }

        /**
         * Clears the selected highlight set when the delete dialog was opened.
         */
        static void deselectOnDismiss(View view, DialogInterface dialog) {
            view.setSelected(false);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, not tied to tenants, so they are not stable across refreshes.
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object result = null;

            // Out-of-range groups and missing lists give null instead of throwing; an out-of-range
            // child index in an existing list still throws.
            if (groupPosition < groups.size()) {
                String groupName = groups.get(groupPosition);
                if (groupName != null) {
                    List<ProvisionedTenant> provisions = tenants.get(groupName);

                    if (provisions != null) {
                        result = provisions.get(childPosition);
                    }
                }
            }

            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View resultView;
            // A null tenant yields a null view.
            final ProvisionedTenant tenant = (ProvisionedTenant) getChild(groupPosition, childPosition);
            if (tenant == null) {
                resultView = null;
            } else {
                // A recycled view is reused, but the click listeners and all fields are reset
                // below for the current tenant.
                resultView = convertView;
                Logger.d(TAG, "BadgeAdapter.getView() for tenant: " + tenant);

                if (resultView == null) {
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        resultView = inflater.inflate(
                            R.layout.tenant_selection_view, parent, false);
                    }
                }

                if (resultView != null) {
                    final View finalView = resultView;
                    // Tapping a tenant makes it the session tenant, resets the request queue, and
                    // forces an interactive login.
                    resultView.setOnClickListener(v -> {
                        OrionEventReporterFactory.getInstance().reportEvent("BADGE_SELECTED", "GENERAL", null);
                        Logger.d(TAG, "tenantList.onItemClickListener: User Selected the tenant: " + tenant);
                        IonAuthnSessionUtils.setTenant(tenant);
                        IonAuthnApplication.getInstance().invalidateRequestQueue();
                        AuthenticationManager.Factory.get().forceLogin(TenantManagementActivity.this, null, false);
                    });

                    // Long press highlights the row and asks for confirmation before deleting the
                    // tenant; returning true stops a normal click from also firing.
                    resultView.setOnLongClickListener(v -> {
                        Logger.d(TAG, "tenantList.onItemLongClickListener: User attempting to delete the tenant: " + tenant);
                        finalView.setSelected(true);
                        dialogs.showConfirmationDialog(
                                R.string.tenant_delete_title,
                                R.string.tenant_delete_message,
                                R.string.tenant_delete_keep,
                                null,
                                R.string.tenant_delete_remove,
                                new DialogButtonClickListener(this, 0, tenant),
                                -1, null, new DismissDispatcher(0, finalView)
                        );
                        return true;
                    });

                    FrameLayout imageFrame = resultView.findViewById(R.id.imageFrame);
                    ImageView imageView = resultView.findViewById(R.id.sharedTenantImage);
                    TextView textView = resultView.findViewById(R.id.tenantInitial);
                    TextView domainNamePrettyView = resultView.findViewById(R.id.tenant_domain_name_pretty);
                    TextView tenantNameView = resultView.findViewById(R.id.tenant_name);
                    TextView domainNameFullView = resultView.findViewById(R.id.tenant_domain_name_full);
                    TextView idspView = resultView.findViewById(R.id.tenant_idsp_description);

                    // Shared tenants show the shared image and a fixed name; others show the
                    // display name's first character and the user's full name, which needs a
                    // non-empty tenantDisplay.
                    if (tenant.isSharedTenant()) {
                        imageView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        tenantNameView.setText(getResources().getString(R.string.tenant_name_shared));
                    } else {
                        imageView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(tenant.tenantDisplay.substring(0, 1));
                        tenantNameView.setVisibility(View.VISIBLE);
                        tenantNameView.setText(tenant.user.fullName);
                    }

                    // The identity-provider line is hidden when idsp is missing or equals the
                    // tenant id; e.g. tenantId and idsp both "a" hides it, idsp "b" shows its
                    // description.
                    if (tenant.idsp == null || tenant.idsp.equals(tenant.tenantId)) {
                        idspView.setVisibility(View.GONE);
                    } else {
                        idspView.setText(tenant.idspDescription);
                        idspView.setVisibility(View.VISIBLE);
                    }
                    // These fields are set for every tenant regardless of the shared flag.
                    imageFrame.setBackgroundColor(tenant.tenantColor);
                    domainNamePrettyView.setText(tenant.tenantDisplay);
                    domainNameFullView.setText(tenant.tenantDomain);
                    resultView.setClickable(true);
                    resultView.setLongClickable(true);
                }
            }

            return resultView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;

            // The map and the groups list hold the same number of entries, so bounding by the map
            // keeps groups.get in range.
            if (tenants != null && groupPosition < tenants.size()) {
                String groupName = groups.get(groupPosition);

                if (groupName != null) {
                    List<ProvisionedTenant> provisions = tenants.get(groupName);

                    if (provisions != null) {
                        result = provisions.size();
                    }
                }
            }

            return result;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            View resultView;
            // With fewer than two groups, an empty FrameLayout replaces the header, so one group's
            // list shows with no title.
            if (getGroupCount() < 2) {
                // no group header required for 1 or less groups
                resultView = new FrameLayout(context);
            } else {
                String groupName = (String) getGroup(groupPosition);
                resultView = convertView;

                // Header layout is inflated only when no recycled view is offered.
                if (resultView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        resultView = inflater.inflate(R.layout.tenant_group, parent, false);
                    }
                }

                if (resultView != null) {
                    TextView textView = resultView
                            .findViewById(R.id.prodBanner);
                    // Header text is bolded and set to the group name on every bind.
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setText(groupName);
                }
            }

            return resultView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Broadcast receiver that refreshes the tenant list when the background discovery finds tenants.
     *
     * Note: Filters for the action in the Broadcast Manager registration.
     */
    private final BroadcastReceiver discoveryFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while the activity is still reachable through its weak
            // self-reference.
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().refreshTenantList();
            }
        }
    };

    /**
     * Rebuilds the screen from the store, auto-selecting when exactly one tenant exists and
     * auto-login is allowed; it always clears any progress dialog.
     */
    public void refreshTenantList() {

        // A fresh intent is created when none exists so the action can be cleared or set below.
        if (getIntent() == null) {
            setIntent(new Intent(this, TenantManagementActivity.class));
        }
        // Set the current intent to null to key off of.
        getIntent().setAction(null);

        // load the provisions
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();

        // check to see if only a single context has been provisioned so we can decide whether or not to proceed with
        // a login or to present it to force the user to select it manually
        if (IonAuthnHelper.attemptAutoLogin && tenants.size() == 1) {
            IonAuthnSessionUtils.setTenant(tenants.get(0));
            // The action makes the next onResume take the login-request branch, so returning from
            // login does not start another background authorize request.
            getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
            // While a logout is in progress the tenant is set but no login is forced.
            if (!IonSessionUtils.isLoggingOut()) {
                // Not logging out, so go on with the login flow.
                Logger.d(TAG, "refreshTenantList forcing login to the single provision");
                IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, null, false);
            }
        } else {
            Logger.d(TAG, "refreshTenantList loading multiple badges");
            final HashMap<String, List<ProvisionedTenant>> groups = loadTenants();
            // A new adapter each time rebuilds the groups from the current store contents.
            expandableListView.setAdapter(new TenantListAdapter(this, groups));
            expandableListView.clearChoices();
            // Every group is expanded by index, since consumeGroupClick blocks the user from
            // expanding them.
            for (int i = 0; i < groups.keySet().size(); i++) {
                expandableListView.expandGroup(i);
            }
            expandableListView.setVisibility(View.VISIBLE);
        }

        // Reached on both branches, so a progress dialog from a background login or deprovision is
        // dismissed either way.
        getDialogs().hideProgressDialog();
    }

}
