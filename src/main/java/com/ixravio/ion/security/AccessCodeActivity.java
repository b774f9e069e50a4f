/*
 * Runs the access-code provisioning flow. The user types a code and the activity finds the code's
 * region, first by decoding it locally and otherwise by asking the server. It then validates the
 * code to get a tenant credential, forces a login, and on a successful login result claims the
 * code, stores the provisioned tenant and syncs regional device storage before finishing. Every
 * async step reads and writes one ProvisioningWorkflowStatus kept in IonAuthnSessionUtils, and
 * that status is the state carried between callbacks and activity results. The static flags prod
 * and setLoggedInOnResume are shared by all instances, so switching environment or resuming
 * affects the next instance too.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.AccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ClaimAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.CredentialError;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.apiclient.provisioning.RegionCheckAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.AccessCodeUtil;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * This activity provides a form for inputting a provisioning/access code, which is then
 * validated and claimed for the current user. The result of the activity is:
 *     <ul>
 *         <li>{@link IonActivity#RESULT_CANCELED} if provisioning failed.</li>
 *         <li>{@link IonActivity#RESULT_OK} if a credential is successfully provisioned</li>
 *     </ul>
 */
public class AccessCodeActivity extends IonActivity
        implements View.OnKeyListener, TextWatcher {

    /**
     * Result code that onActivityWithResult treats specially: a login result with this code skips
     * the empty-store cleanup branch, and since it is neither OK nor canceled it triggers nothing
     * there.
     */
    public static final int RESULT_RETRY = IonActivity.RESULT_FIRST_USER + 1;
    /**
     * Boolean extra read from a login result; only when it is true on a RESULT_OK login result
     * does claimAccessCode run.
     */
    public static final String ACCESS_CODE_CLAIMED_EXTRA = "com.ixravio.ion.ACCESS_CODE_CLAIMED";
    /**
     * Boolean extra read from a non-OK login result; when true the provisioning error dialog is
     * shown instead of cleanup or finishing.
     */
    public static final String LOGIN_PROVISION_FAIL = "LOGIN_PROVISION_FAIL";

    /**
     * Request code whose result in onActivityWithResult finishes this activity with RESULT_OK and
     * the launching intent, whatever the child returned.
     */
    public static final int RETRIEVE_ACCESS_CODE = 12;

    private static final String TAG = "AccessCodeActivity";

    /**
     * Set by onBackPressed and consumed by the next onSubmitClicked, which then only clears it and
     * skips the submission once.
     */
    private boolean backPressed = false;

    private Button btnSubmit;
    private EditText editTextAccessCode;
    private InputMethodManager inputManager;
    /**
     * Set true by the first onStart; any later onStart that still sees true treats the activity as
     * foregrounded and launches the main activity. Code that opens another screen or login flow
     * clears it first, so coming back from that screen is not mistaken for foregrounding.
     */
    protected boolean returningFromBackground = false;

    /**
     * Static flag set after a non-shared claim succeeds; onResume calls finishProvisioningLogin
     * while it is true, and both finishing paths reset it to false first so the finish runs once.
     */
    static boolean setLoggedInOnResume = false;

    /**
     * Static environment switch, true by default, passed to every provisioning request and region
     * lookup. The switch menu flips it and restarts the activity, so the new instance builds its
     * label and requests from the new value.
     */
    static boolean prod = true;

    /**
     * Builds a ProvisionedTenant from a tenant credential. A null credential only logs and returns
     * an empty tenant. Otherwise credential fields are copied, adminIdsp takes the credential's
     * idsp while idsp and idspDescription take the claim response values, and user details are
     * filled only for a non-userless claim with a session user. The full name uses the full_name
     * format string from the current base activity, then from currentActivity, and falls back to a
     * plain "last, first" concatenation when neither is available.
     */
    public static ProvisionedTenant convertTenant(TenantCredential tenantCredential,
                                                  boolean userless, String idsp, String idspDisplay, IonActivity currentActivity) {
        ProvisionedTenant tenant = new ProvisionedTenant();

        if (tenantCredential == null) {
            Logger.e(TAG, "TenantCredential is null!");
        } else {
            // A missing color falls back to the DomainBlue resource; a present but unparseable
            // string makes Color.parseColor throw IllegalArgumentException out of this method.
            if (tenantCredential.tenantColor == null) {
                tenant.tenantColor = IonApplication.getInstance().getColor(com.ixravio.cameracapture.production.R.color.DomainBlue);
            } else {
                tenant.tenantColor = Color.parseColor(tenantCredential.tenantColor);
            }

            tenant.tenantDisplay = tenantCredential.tenantDisplay;
            tenant.tenantDomain = tenantCredential.tenantDomain;
            tenant.tenantId = tenantCredential.tenantId;
            tenant.tenantLocation = tenantCredential.tenantLocation;
            tenant.regionId = tenantCredential.regionId;
            tenant.prod = tenantCredential.prod;
            tenant.adminIdsp = tenantCredential.idsp;
            tenant.idsp = idsp;
            tenant.idspDescription = idspDisplay;

            // The user object is created even for userless tenants, so a tenant built from a
            // non-null credential always has a non-null user, possibly with empty fields.
            tenant.user = new ProvisionedTenant.ProvisionedTenantUser();

            // Userless claims and sessions without a user keep the empty user object created
            // above.
            if (!userless && IonAuthnSessionUtils.getAuthnResponse() != null &&
                    IonAuthnSessionUtils.getAuthnResponse().getUser() != null) {

                User user = IonAuthnSessionUtils.getAuthnResponse().getUser();
                Context context = IonActivity.getCurrentIONBaseActivity();

                tenant.user.globalId = user.getGlobalId();
                tenant.user.username = user.getUsername();
                tenant.user.firstName = user.getFirstName();
                tenant.user.lastName = user.getLastName();

                // The format string receives last name then first name, so its placeholders follow
                // that order.
                if (context != null) {
                    tenant.user.fullName = String.format(context.getString(R.string.full_name), user.getLastName(), user.getFirstName());
                } else if (currentActivity != null) {
                    tenant.user.fullName = String.format(currentActivity.getString(R.string.full_name), user.getLastName(), user.getFirstName());
                } else {
                    tenant.user.fullName = user.getLastName() + ", " + user.getFirstName();
                }
            }
        }

        return tenant;
    }

    /**
     * Shared by both buttons of the unprocessable-entity dialog; it only dismisses, leaving the
     * user on the form to retype a code.
     */
    static void dismissUnprocessableEntityRetry(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Shows that the code is meant for another user, after cleaning up any dialogs already
     * showing, and deletes the session. The session is deleted right after the dialog is shown and
     * not on a button press, so it also happens when getDialogs() is null and no dialog appears.
     */
    private static void handleUnprocessableEntity(IonActivity activity, String accessCode) {
        Logger.i(TAG, "UnprocessableEntity: begin method");

        String title = activity.getString(R.string.access_code_error);
        String retryButton = activity.getString(com.ixravio.cameracapture.production.R.string.retry);
        String cancelButton = activity.getString(android.R.string.cancel);
        String message = activity.getString(R.string.access_code_intended_for_another_user_message, accessCode);

        // Removes dialogs left over from earlier steps so the new error is not stacked on them.
        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }
        
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissUnprocessableEntityRetry(dialog, which);
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissUnprocessableEntityRetry(dialog, which);
            }
        };

        if (activity.getDialogs() != null) {
            activity.getDialogs().showError(
                title,
                message,
                null,
                null,
                cancelButton,
                cancelListener, 
                retryButton,
                retryListener);
        }
        // Runs unconditionally; the dialog's buttons do no further cleanup.
        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
    }

    /**
     * Exposes the static environment flag so other classes use the same prod or non-prod choice as
     * this screen.
     */
    public static boolean isProd() {
        return prod;
    }

    /**
     * Completes provisioning after a resume: for a shared-provision user it logs out and returns
     * RESULT_OK to the badge screen; otherwise it marks SSO sync complete and sets the logged-in
     * state. The flag is cleared first so a second resume does not repeat this, and the workflow
     * status is dropped because provisioning is done.
     */
    private void finishProvisioningLogin(final boolean prod, String regionId) {
        setLoggedInOnResume = false;

        boolean userless = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();

        IonAuthnSessionUtils.setProvisioningWorkflow(null);

        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_ACCESS_CODE_CLAIM_END", "SECURITY", null);
        if (userless) {
            IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
            Logger.d(TAG, "Userless badge added. Returning to the badge screen.");
            setResult(IonActivity.RESULT_OK, getIntent());
            finish();
        } else {
            SSOAuthnStateTracker.synchCompleted();
            // When setLoggedIn reports that it launched an activity, this one is left for that
            // flow to replace and is not finished here.
            boolean launchedActivity = IonAuthnHelper.setLoggedIn(true);

            if (!launchedActivity) {
                setResult(IonActivity.RESULT_OK, getIntent());
                finish();
            }
        }
        // The broadcast goes out in both branches, after finish() has been requested.
        ProvisionedTenantStore.sendProvisionChangedBroadcast(prod, regionId);
    }

    /**
     * Static adapter bound to the submit button in onCreate.
     */
    public static void onSubmitButtonClicked(AccessCodeActivity activity, View v) {
        activity.onSubmitClicked();
    }

    /**
     * Clears the SSO login, the stored authn response and the current tenant when the provisioning
     * error dialog is confirmed; it does not finish the activity.
     */
    public static void logoutOnProvisioningError(final IonActivity activity,
                                                 DialogInterface dialog, int id) {
        SSOAuthzManager.Factory.get().logout(activity, false, false);
        IonAuthnSessionUtils.setAuthnResponse(activity, null);
        IonAuthnSessionUtils.setTenant(null);
    }

    /**
     * Dialog adapter; logout is true for claim errors, so those also force logout and delete the
     * session.
     */
    public static void finishWithFailOnDismiss(AccessCodeActivity activity, boolean logout,
                                               DialogInterface dialog, int id) {
        activity.finishWithFail(logout);
    }

    /**
     * Opens the access request screen, clearing returningFromBackground first so coming back to
     * this screen does not launch the main activity.
     */
    public static void openAccessRequest(AccessCodeActivity activity, View v) {
        Intent intent = new Intent(activity, AccessRequestActivity.class);
        activity.returningFromBackground = false;
        activity.startActivity(intent);
    }

    /**
     * Dialog adapter that keeps the activity open and re-enables the form; logout has the same
     * meaning as in finishWithFailOnDismiss.
     */
    public static void resetOnErrorFromDialog(AccessCodeActivity activity,
                                                    boolean logout,
                                                    DialogInterface dialog, int id) {
        activity.resetOnError(logout);
    }

    /**
     * Finishes without setting a result, so the caller receives whatever result was last set, by
     * default canceled.
     */
    public static void finishAfterInvalidCode(AccessCodeActivity activity,
                                                    DialogInterface dialog, int id) {
        activity.finish();
    }

    /**
     * Used by the unsupported-region dialog from the environment switch; finishes without setting
     * a result.
     */
    public static void finishAfterUnsupportedRegion(AccessCodeActivity activity,
                                                    DialogInterface dialog, int id) {
        activity.finish();
    }

    /**
     * Resubmits through the weak reference and does nothing if it has already been cleared.
     */
    public static void submitFromActivityResult(AccessCodeActivity activity, final WeakReference<AccessCodeActivity> ref,
                                                DialogInterface dialog, int id) {
        AccessCodeActivity act = ref.get();
        if (act != null) {
            act.onSubmitClicked();
        }
    }

    /**
     * Lets the anonymous response listeners log under this activity's tag.
     */
    public static String getLogTag() {
        return TAG;
    }

    /**
     * Dialog adapter that restarts the whole submission from region lookup.
     */
    public static void retrySubmitFromError(AccessCodeActivity activity, DialogInterface dialog, int id) {
        activity.onSubmitClicked();
    }

    /**
     * Starts a submission: reuses the session's workflow status or creates one, marks it as in
     * discovery, stores the typed code, shows progress and resolves the region. When a back press
     * has just happened the call only clears backPressed, so one submission after back is skipped.
     */
    private void onSubmitClicked() {
        ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
        if (backPressed) { // back button triggered it
            backPressed = false;
            Logger.i(TAG, "Made attempt to submit access code with null status.");
        } else {
            if (status == null) {
                status = new ProvisioningWorkflowStatus();
            }
            status.discovery = true;
            status.accessCode = editTextAccessCode.getText().toString();
            IonAuthnSessionUtils.setProvisioningWorkflow(status);
            getDialogs().showProgressDialog();
            determineRegionForAccessCode(status);
        }
    }

    /**
     * Re-enables the form and always clears the current tenant. With logoutAndDeleteAll, a started
     * credential has its accessCode nulled before a forced logout against its region, and the
     * session is deleted. Nulling the code matters later: when the force-logout result arrives,
     * onActivityWithResult only shows the unprocessable-entity dialog if accessCode is still set,
     * so this path returns quietly.
     */
    private void resetOnError(boolean logoutAndDeleteAll) {
        Logger.d(TAG, "Dismissing Error");
        setEditingEnabled(true);
        if (logoutAndDeleteAll) {
            final ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
            if (status != null && status.tenantCredential != null) {
                Logger.d(TAG, "Forcing logout");
                final TenantCredential tenantCredential = status.tenantCredential;
                tenantCredential.accessCode = null;
                SSOLoginManager.startForceLogout(this, IonSecurityRequestHelper.getRegionUrl(tenantCredential.prod, tenantCredential.regionId));
            }
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }
        IonAuthnSessionUtils.setTenant(null);
    }

    // shown when the forced login returned with the provisioning failure flag set
    private static void showProvisioningErrorDialog(IonActivity activity) {
        // The listener only logs out and clears session state; the dialog is shown only when an
        // activity is given.
        DialogInterface.OnClickListener provisioningErrorListener =
                (dialog, which) -> logoutOnProvisioningError(activity, dialog, which);
        if (activity != null) {
            activity.getDialogs().showError(activity.getString(R.string.provisioning_error_title),
                    activity.getString(R.string.provisioning_error_message),
                    activity.getString(android.R.string.ok),
                    provisioningErrorListener);
        }
    }

    /**
     * @see TextWatcher#beforeTextChanged(CharSequence, int, int, int)
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * @see TextWatcher#onTextChanged(CharSequence, int, int, int)
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * @see TextWatcher#afterTextChanged(Editable)
     */
    public void afterTextChanged(Editable s) {
        Logger.d(TAG, "afterTextChanged");
        // Submit is enabled exactly when the field holds at least one character, e.g. after
        // deleting the last character length is 0 and the button turns off.
        btnSubmit.setEnabled(s.length() > 0);
    }

    /**
     * Claim an access code to finalize login
     */
    public void claimAccessCode() {
        // Final step after the forced login: claims the validated code with the saved device
        // identifier, then stores the tenant and syncs device storage. Failures before the
        // request, no content and network errors all finish with logout; a non-200 status shows a
        // credential error with claim semantics.
        Logger.d(TAG, "claimAccessCode");
        final ProvisioningWorkflowStatus provisioningWorkflowStatus =
            IonAuthnSessionUtils.getProvisioningWorkflow();

        if (provisioningWorkflowStatus != null) {
            Logger.d(TAG, "claimAccessCode tenant credential" + provisioningWorkflowStatus.tenantCredential);
        } else {
            Logger.d(TAG, "claimAccessCode tenant credential is null");
        }

        // Any missing piece means validation never completed in this session, so the flow ends
        // with logout and session deletion.
        if (provisioningWorkflowStatus == null || provisioningWorkflowStatus.tenantCredential == null || provisioningWorkflowStatus.tenantCredential.accessCode == null) {
            Logger.d(TAG, "Access Code, Tenant Credential or Provision Workflow Status is null");
            finishWithFail(true);
            return;
        }

        final TenantCredential credential = provisioningWorkflowStatus.tenantCredential;
        // Reads back the identifier that validateAccessCode saved for the same prod flag and
        // region; without it the claim is not attempted.
        credential.id = CertUtil.getDeviceIdentifier(credential.prod, credential.regionId);
        if (provisioningWorkflowStatus.tenantCredential.id == null) {
            // Do not assume the credential is valid if the certificate data is null
            Logger.d(TAG, "Credential Certificate is null");
            finishWithFail(true);
            return;
        }

        CernResponseListenerImpl<CernResponse<AccessCodeResponse>> listener =
                new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {

                    @Override
                    public void onRequestFinished() {
                        // Hides the progress dialog shown before the request is sent.
                        getDialogs().hideProgressDialog();
                    }

                    @Override
                    public void onResponse(CernResponse<AccessCodeResponse> response) {
                        Logger.d(getLogTag(), "claimAccessCode success: statusCode = " + response.statusCode);

                        // User claimed a provisioned badge
                        if (response.data.getStatus() == HttpURLConnection.HTTP_OK) {
                            // A 200 status inside the response means the server claimed the code;
                            // any other status carries a CredentialError instead.
                            ClaimAccessCodeResponse claimAccessCodeResponse = (ClaimAccessCodeResponse) response.data.getResponseObject();

                            String username = claimAccessCodeResponse.getUsername();
                            // A claim with no username, null or empty, is treated as a userless
                            // shared badge, so no user details are copied into the tenant.
                            boolean userless = NullCheckUtils.isNullOrEmpty(username);

                            ProvisionedTenant tenant = convertTenant(provisioningWorkflowStatus.tenantCredential,
                                userless, claimAccessCodeResponse.getIdsp(), claimAccessCodeResponse.getIdspDisplay(), AccessCodeActivity.this);

                            // The tenant becomes current and is persisted in the store before
                            // device storage is synced.
                            IonAuthnSessionUtils.setTenant(tenant);
                            ProvisionedTenantStore.add(tenant);
                            Logger.i(TAG, "claimAccessCode tenant " + tenant.tenantId + " added to the tenant store");
                            // For a personal tenant the session user is marked as not a shared
                            // badge and saved back, so later logic treats this login as a named
                            // user.
                            if (!tenant.isSharedTenant()) {
                                AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
                                authnResponse.getUser().setSharedBadge(false);
                                IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, authnResponse);
                                setLoggedInOnResume = true;
                            }
                            // Fetches regional device storage and then runs the finishing steps,
                            // which clear setLoggedInOnResume again.
                            syncCache(tenant.prod, tenant.regionId);
                        }
                        // Claim was rejected with an error code
                        else {
                            Logger.d(TAG, "claimAccessCode:onResponse: 207 Received with error code: " + response.data.getCredentialErrorResponse().getErrorCode());
                            // Passing claim as true makes the dialog's buttons force logout and
                            // delete the session.
                            handleAccessCodeError(response.data.getCredentialErrorResponse(), provisioningWorkflowStatus.tenantCredential.accessCode, true);
                        }
                    }

                    @Override
                    public void onNoContent(CernResponse<AccessCodeResponse> response) {
                        // An empty claim response is treated as a failure and ends the activity
                        // with logout.
                        Logger.d(getLogTag(), "claimAccessCode:onResponse: Data received was null");
                        finishWithFail(true);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(getLogTag(), "claimAccessCode: error claiming access code");
                        CernVolley.logVolleyError("error claiming access code", error);
                        // Network failures during the claim end the flow with logout instead of
                        // offering a retry.
                        finishWithFail(true);
                    }
                };

        getDialogs().showProgressDialog();
        Logger.d(TAG, "ProvisioningApiClient.claimAccessCode is being called");

        // Sends the claim to the region stored in the credential, using the static environment
        // flag.
        ProvisioningApiClient.claimAccessCode(provisioningWorkflowStatus.tenantCredential, listener,
                this, prod, provisioningWorkflowStatus.tenantCredential.regionId);
    }

    /**
     * Determine the region for a given access code and then validate the access code.
     */
    public void determineRegionForAccessCode(final ProvisioningWorkflowStatus status) {
        // decode the region from the access code.
        try {
            // AccessCodeUtil.decodeRegion throws IllegalArgumentException when the code carries no
            // decodable region; that is reported and falls through to server discovery, as does a
            // region with no configured URL.
            final String regionId = AccessCodeUtil.decodeRegion(status.accessCode);
            final String regionUrl = IonSecurityRequestHelper.getRegionUrl(prod, regionId);
            if (regionUrl != null) {
                // good. initialize the rest of the status then move on to validate access code
                setEditingEnabled(false);
                // The placeholder credential holds only region and environment; validateAccessCode
                // replaces it with the server's full credential.
                TenantCredential tenantCredential = new TenantCredential();
                status.tenantCredential = tenantCredential;
                tenantCredential.regionId = regionId;
                tenantCredential.prod = prod;
                // Clearing discovery marks the region as resolved before validation starts.
                status.discovery = false;
                IonAuthnSessionUtils.setProvisioningWorkflow(status);
                // don't hide the progress bar because validateAccessCode shows it again
                validateAccessCode(regionId);
                return;
            }
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "Could not decode the region from the access code");
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
        // Reached when the code cannot be decoded or its region has no URL.
        discoverAccessCode(status);
    }

    /**
     * Ask auth api what region an access code belongs to.
     */
    public void discoverAccessCode(final ProvisioningWorkflowStatus status) {
        // Handles the server's region lookup: a non-empty result starts validation with the first
        // region, an empty result shows an invalid-code dialog, and other statuses or errors show
        // error dialogs.
        CernResponseListenerImpl<CernResponse<AccessCodeResponse>> listener = new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
            @Override
            public void onResponse(CernResponse<AccessCodeResponse> response) {
                Logger.d(getLogTag(), "found region for access code");

                if (response.data.getStatus() == HttpURLConnection.HTTP_OK) {

                    // Only the first entry is used; its numeric id is turned into the region
                    // string, e.g. an id of 5 becomes "5".
                    ArrayList<RegionCheckAccessCodeResponse> responses = (ArrayList<RegionCheckAccessCodeResponse>) response.data.getResponseObject();

                    if (responses != null && !responses.isEmpty()) {
                        // Good. We've now got a region ID.
                        setEditingEnabled(false);
                        status.tenantCredential = new TenantCredential();
                        status.tenantCredential.regionId = String.valueOf(responses.get(0).getId());
                        status.tenantCredential.prod = prod;
                        status.discovery = false;
                        IonAuthnSessionUtils.setProvisioningWorkflow(status);
                        validateAccessCode(status.tenantCredential.regionId);
                    } else {
                        // The only button of this dialog finishes the activity, so an unknown code
                        // ends the flow.
                        showAccessCodeNotValidError(getString(R.string.access_code_error), status.accessCode);
                    }
                } else {
                    // Cancel finishes without logout; the retry button has no listener attached.
                    DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishWithFail(false);

                    // got some kind of Auth api error
                    getDialogs().showError(
                            getString(R.string.access_code_error),
                            getString(R.string.access_code_not_valid_message, status.accessCode),
                            null,
                            null,
                            getString(android.R.string.cancel),
                            cancelListener,
                            getString(com.ixravio.cameracapture.production.R.string.retry),
                            null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(getLogTag(), "access code region check error", error);
                // The form is re-enabled so the user can edit the code before retrying.
                setEditingEnabled(true);
                DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishWithFail(false);
                // Retry restarts from onSubmitClicked, redoing region lookup from the current
                // text.
                DialogInterface.OnClickListener retryListener = (dialog, which) -> onSubmitClicked();
                if (RequestHelper.isCommunicationError(error)) {
                    getDialogs().showCommunicationError(error, cancelListener, retryListener);
                } else if (RequestHelper.isServerError(error)) {
                    // Server-side errors end the flow immediately, without a dialog or logout.
                    finishWithFail(false);
                } else {
                    // got some kind of Auth api error
                    getDialogs().showError(
                            getString(R.string.access_code_error),
                            getString(R.string.access_code_not_valid_message, status.accessCode),
                            null,
                            null,
                            getString(android.R.string.cancel),
                            cancelListener,
                            getString(com.ixravio.cameracapture.production.R.string.retry),
                            null);
                }
            }

            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }
        };

        // The lookup sends only the access code and the environment flag; the region comes back in
        // the response.
        ProvisioningApiClient.discoverRegionForAccessCode(status.accessCode, prod, listener, this);
    }

    /**
     * Cancels the activity after resetting the error state.
     *
     * @param logoutAndDeleteAll whether to force a logout and delete the session
     */
    public void finishWithFail(boolean logoutAndDeleteAll) {
        // Also clears the checking-security flag on the authentication manager so the flow no
        // longer counts as in progress, then resets and finishes; logout is applied inside
        // resetOnError.
        setResult(IonActivity.RESULT_CANCELED);
        IonAuthnApplication.getInstance().getAuthenticationManager().setCurrentlyCheckingSecurity(false);
        resetOnError(logoutAndDeleteAll);
        finish();
    }

    /**
     * Error occurs when AuthAPI receives an invalid access code
     */
    public void handleAccessCodeError(CredentialError credentialError, String accessCode, final boolean claim) {
        // Three outcomes: buttonListener ends the activity with logout only for claims,
        // retryListener keeps the form open with the same logout rule, and serverErrorListener
        // resubmits the whole flow.
        DialogInterface.OnClickListener buttonListener =
                (dialog, which) -> finishWithFailOnDismiss(this, claim, dialog, which);
        DialogInterface.OnClickListener retryListener =
                (dialog, which) -> resetOnErrorFromDialog(this, claim, dialog, which);
        DialogInterface.OnClickListener serverErrorListener =
                (dialog, which) -> retrySubmitFromError(this, dialog, which);

        // Extract error code from CredentialError object
        int errorCode = Integer.parseInt(credentialError.getErrorCode());

        // The message text is chosen by ProvisioningApiClient from the numeric code and the typed
        // access code.
        String errorMessage = ProvisioningApiClient.translateErrorCode(this, errorCode, accessCode);

        Logger.d(TAG, "Access Code error occured: " + errorMessage);

        String cancel = null;
        String retry = null;

        // Codes 0 to 3, 104, 201, 202 and 301 get a single OK button that fails the activity;
        // codes 101, 102, 103 and 105 add a retry that reopens the form; any other code shows the
        // generic server error dialog and returns. For example code 104 leaves retry null, so
        // showError gets only the OK button.
        switch (errorCode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 201:
        case 202:
        case 301:
        case 104:
            cancel = getString(android.R.string.ok);
            break;
        case 105:
        case 103:
        case 102:
        case 101:
            cancel = getString(android.R.string.cancel);
            retry = getString(com.ixravio.cameracapture.production.R.string.retry);
        break;
        default:
            if (getDialogs() != null) {
                getDialogs().showServerError(buttonListener, serverErrorListener);
            }
            return;
        }
        // Reached only from the first two case groups, with cancel always set and retry set only
        // for the retryable codes.
        getDialogs().showError(
                getString(R.string.access_code_error),
                errorMessage,
                null,
                null,
                cancel,
                buttonListener,
                retry,
                retryListener);
    }

    /**
     * Handles the results of the forced login, access code retrieval and unprocessable entity flows.
     */
    @Override
    public void onActivityWithResult(final ActivityResult activityResult) {
        // Routes activity results by request code: default login results start the claim or handle
        // failure, access code retrieval finishes with OK, and force-logout results show the
        // unprocessable-entity dialog. A Chrome custom tab failure is checked before any request
        // code.
        AuthenticationConstants.IonActivityResult ionResult = new AuthenticationConstants.IonActivityResult(activityResult);
        WeakReference<AccessCodeActivity> ref = new WeakReference<>(this);

        // Check to see if the user is missing the Chrome application.
        if (ionResult.getResultCode() == SSOLoginManager.CHROME_CUSTOM_TAB_RESULT_FAILED) {
            // The dialog's button resubmits the code once the user has dealt with the missing
            // browser.
            getDialogs().showChromeMissingError((dialog, which) -> submitFromActivityResult(this, ref, dialog, which));
        } else {
            // Cleared so the onStart that follows returning from the child activity does not
            // launch the main activity.
            returningFromBackground = false;

            if (ionResult.getRequestCode() == AuthenticationConstants.LOGIN_REQUEST_DEFAULT) {
                // A successful login without the claimed extra does nothing and leaves the user on
                // the form.
                if (ionResult.getResultCode() == RESULT_OK) {
                    Intent data = ionResult.getData();
                    if (data != null && data.getBooleanExtra(ACCESS_CODE_CLAIMED_EXTRA, false) ) {
                        claimAccessCode();
                    }
                }
                else if (ProvisionedTenantStore.getAll().isEmpty() && ionResult.getResultCode() != RESULT_RETRY) {
                    // Reached for any non-OK result except RESULT_RETRY while no tenant is stored.
                    // Because this check comes before the RESULT_CANCELED branch, a cancel with an
                    // empty store lands here and does not finish the activity; without the failure
                    // flag it deletes all device identifiers and invalidates the request queue.
                    Intent data = ionResult.getData();
                    if (data != null && data.getBooleanExtra(LOGIN_PROVISION_FAIL, false)) {
                        showProvisioningErrorDialog(this);
                    } else {
                        // remove any existing clients we may have
                        CertUtil.deleteAllDeviceIdentifiersFromDevice();
                        // reset the request queue as well
                        IonAuthnApplication.getInstance().invalidateRequestQueue();
                    }
                } else if (ionResult.getResultCode() == RESULT_CANCELED) {
                    // A cancel reaches this branch only when at least one tenant is already
                    // stored.
                    Intent data = ionResult.getData();
                    if (data != null && data.getBooleanExtra(LOGIN_PROVISION_FAIL, false)) {
                        showProvisioningErrorDialog(this);
                    } else {
                        finishWithFail(false);
                    }
                }
            } else if (ionResult.getRequestCode() == RETRIEVE_ACCESS_CODE) {
                // The result of the retrieval flow is not checked; this activity returns OK with
                // its launching intent.
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (ionResult.getRequestCode() == SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
                // When a workflow with a credential exists, the unprocessable-entity dialog is
                // shown only if the access code is still set; resetOnError nulls it before
                // starting its own forced logout, so that path returns without a dialog.
                final ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
                if (status != null && status.tenantCredential != null) {
                    if (status.tenantCredential.accessCode != null) {
                        handleUnprocessableEntity(this, status.tenantCredential.accessCode);
                    }
                    return;
                }
                Logger.e(TAG, "No provisioning workflow object in the cache! " + status);
                // A force-logout result with no workflow left ends the flow without logout.
                finishWithFail(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Drops the workflow and sets backPressed so a submission that fires right after back is
        // ignored.
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        backPressed = true;

        // after back press, modal being shown is access code login, want app to show main screen instead of automatically trying to log back in.
        IonAuthnHelper.attemptAutoLogin = false;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        forceOverflowMenu();
        super.onCreate(savedInstanceState);

        // Applied before the layout is set, so it covers the screen where the code is typed.
        this.enableSecureWindow();
        setContentView(R.layout.access_code_activity_screen);

        btnSubmit = findViewById(R.id.btnSubmit);
        editTextAccessCode = findViewById(R.id.editTextAccessCode);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView txtAccessCode = findViewById(R.id.txtAccessCode);
        // The label tells the user which environment, prod or non-prod, the code is submitted to.
        txtAccessCode.setText(getString(prod ? R.string.access_code : R.string.access_code_nonprod));

        //initialize "Don't have a code button"
        Button btnMissingCode = findViewById(R.id.btnDoNotHaveCode);
        btnMissingCode.setOnClickListener(v -> openAccessRequest(this, v));

        btnSubmit.setOnClickListener(v -> onSubmitButtonClicked(this, v));
        // Starts disabled; the text watcher enables it once a character is typed.
        btnSubmit.setEnabled(false);
        editTextAccessCode.setOnKeyListener(this);
        editTextAccessCode.addTextChangedListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.access_code, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Enables or disables submit from raw key events and submits on Enter. Delete with one
     * character left disables it, since that character is about to go. Enter submits only on
     * key-up, so one press submits once, while Enter's key-down, like any other key, enables
     * submit. Returning false lets the field still process every key.
     */
    public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        if (v == editTextAccessCode) {
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DEL) {
                if (editTextAccessCode.getText().length() == 1) {
                    btnSubmit.setEnabled(false);
                    Logger.d(TAG, "submit disabled");
                }
            } else if ((event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) &&
                    (event.getAction() == android.view.KeyEvent.ACTION_UP)) {
                onSubmitClicked();
            } else {
                btnSubmit.setEnabled(true);
                Logger.d(TAG, "submit enabled");
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_about_app) {
            Intent intent = new Intent(this, AboutAppActivity.class);
            returningFromBackground = false;
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_item_switch_app) {
            // Going from prod to non-prod requires a non-prod base URL; without one the
            // unsupported-region dialog appears and its OK finishes the activity. Going back to
            // prod is always allowed. The switch finishes this instance, flips the static flag and
            // starts a fresh instance that reads it.
            if (prod) {
                if (IonApplication.getInstance().getBuildSettings().getDefaultBaseUrl(!prod) == null) {
                    showUnsupportedRegionError(getString(R.string.application_authorization_title));
                } else {
                    finish();
                    prod = false;
                    Intent intent = new Intent(this, AccessCodeActivity.class);
                    startActivity(intent);
                }
            } else {
                finish();
                prod = true;
                Intent intent = new Intent(this, AccessCodeActivity.class);
                startActivity(intent);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The home button behaves like back, so it also clears the workflow and disables
            // auto-login.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open over the next screen.
        inputManager.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title always names the environment the user would switch to.
        MenuItem item = menu.findItem(R.id.menu_item_switch_app);
        item.setTitle(getString(prod ? R.string.switch_to_nonprod_app_menu_item : R.string.switch_to_prod_app_menu_item));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-enables the field and reopens the keyboard, including returns from login
        // and dialogs.
        setEditingEnabled(true);
        if (setLoggedInOnResume) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            // Uses the tenant stored in the session by the successful claim.
            finishProvisioningLogin(tenant.prod, tenant.regionId);
        }
    }

    public void onStart() {
        super.onStart();
        // Any start after the first one, without a screen opened by this activity in between, is
        // treated as returning from background: the workflow is dropped and the main activity is
        // launched.
        if (returningFromBackground) {
            Logger.d(TAG, "Launching main activity from AccessCodeActivity due to foregrounding.");
            isFirstActivityAccessSet = false;
            IonAuthnSessionUtils.setProvisioningWorkflow(null);
            IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
        } else {
            returningFromBackground = true;
        }
    }

    /**
     * Locks or unlocks the code field during network steps. The IME action is reset to GO each
     * time. Enabling requests focus and forces the keyboard open; disabling hides it using the
     * submit button's window token.
     */
    public void setEditingEnabled(boolean enabled) {

        if (editTextAccessCode != null) {
            editTextAccessCode.setEnabled(enabled);
            editTextAccessCode.setFocusable(enabled);
            editTextAccessCode.setFocusableInTouchMode(enabled);
            editTextAccessCode.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        if (enabled) {
            if (editTextAccessCode != null) {
                editTextAccessCode.requestFocus();
            }

            // open keyboard after request focus goes through
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            inputManager.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
        }
    }

    /**
     * The cancel button finishes the activity without setting a result, so the caller gets the
     * default canceled result.
     */
    public void showAccessCodeNotValidError(String title, String accessCode) {
        Logger.e(TAG, "Region returned for given access code not configured.");

        DialogInterface.OnClickListener onOkListener =
                (dialog, which) -> finishAfterInvalidCode(this, dialog, which);

        getDialogs().showError(title, getString(R.string.access_code_not_valid_message, accessCode),
                null,
                null,
                getString(android.R.string.cancel),
                onOkListener,
                null,
                null);
    }

    public void showUnsupportedRegionError(String title) {
        Logger.e(TAG, "Region returned for given access code not configured.");

        DialogInterface.OnClickListener okClickListener =
                (dialog, which) -> finishAfterUnsupportedRegion(this, dialog, which);

        // Shown from the environment switch when no non-prod base URL is configured.
        getDialogs().showError(title, getString(R.string.access_code_unsupported_region),
                null,
                null,
                getString(android.R.string.ok),
                okClickListener,
                null,
                null);
    }

    /**
     * Clears setLoggedInOnResume, records whether the session user is a shared provision, and
     * fetches regional device storage. The completion callback then runs the same finishing steps
     * as finishProvisioningLogin, using the userless value captured here rather than one read
     * later.
     */
    public void syncCache(boolean prod, String regionId) {
        setLoggedInOnResume = false;

        final boolean userless = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();

        DeviceStorageUtil.DeviceStorageListener deviceStorageListener = new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void alreadyInProgress() {
                // do nothing
            }
            @Override
            public void onComplete(boolean success) {
                // Runs the same finishing steps whether success is true or false.
                IonAuthnSessionUtils.setProvisioningWorkflow(null);

                OrionEventReporterFactory.getInstance().reportEvent("SECURITY_ACCESS_CODE_CLAIM_END", "SECURITY", null);

                if (userless) {
                    IonAuthnApplication.getInstance().getAuthenticationManager().logout(AccessCodeActivity.this);
                    Logger.d(TAG, "Userless badge added. Returning to the badge screen.");
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    SSOAuthnStateTracker.synchCompleted();
                    boolean launchedActivity = IonAuthnHelper.setLoggedIn(true);

                    if (!launchedActivity) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
                ProvisionedTenantStore.sendProvisionChangedBroadcast(prod, regionId);
            }
        };

        // Fetches storage for the tenant's environment and region passed in by the caller.
        DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(deviceStorageListener, prod, regionId);
    }

    /**
     * Fetches the full tenant credential for the code and, on success, saves the device identifier
     * and forces a login whose result comes back to onActivityWithResult. It requires the status
     * and placeholder credential set during region resolution and returns silently without them.
     */
    public void validateAccessCode(String regionId) {
        final ProvisioningWorkflowStatus provisioningStatus =
                IonAuthnSessionUtils.getProvisioningWorkflow();

        if (provisioningStatus == null || provisioningStatus.tenantCredential == null) {
            Logger.i(TAG, "Made attempt to get credential for access code with null status or null tenantCredential.");
            return;
        }

        getDialogs().showProgressDialog();

        CernResponseListenerImpl<CernResponse<AccessCodeResponse>> responseListener = new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {

            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }

            @Override
            public void onResponse(CernResponse<AccessCodeResponse> response) {
                if(response.data.getStatus()== HttpURLConnection.HTTP_OK){
                    Logger.d(TAG, "valid access code");
                    // set tenant credential with retrieved values
                    provisioningStatus.tenantCredential = (TenantCredential) response.data.getResponseObject();
                    provisioningStatus.tenantCredential.regionId = regionId;
                    provisioningStatus.tenantCredential.prod = prod;
                    provisioningStatus.tenantCredential.adminIdsp = provisioningStatus.tenantCredential.idsp;
                    IonAuthnSessionUtils.setProvisioningWorkflow(provisioningStatus);
                    // claimAccessCode later reads this identifier back for the same environment
                    // and region.
                    CertUtil.saveClientIdentifier(provisioningStatus.tenantCredential.id, prod, provisioningStatus.tenantCredential.regionId);
                    // The request queue is invalidated after the identifier is saved, and the
                    // authn response is cleared, so the forced login starts fresh.
                    IonAuthnApplication.getInstance().invalidateRequestQueue();
                    setEditingEnabled(false);
                    IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, null);
                    // Cleared so returning from the login screen is not treated as foregrounding.
                    returningFromBackground = false;
                    IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(AccessCodeActivity.this, provisioningStatus.tenantCredential.tenantDisplay, false);
                }
                else {
                    Logger.d(TAG, "Error occured during access code validation.");
                    // Passing claim as false keeps the session on the error buttons, since nothing
                    // has been claimed yet.
                    handleAccessCodeError(response.data.getCredentialErrorResponse(), provisioningStatus.accessCode, false);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "access code error", error);
                setEditingEnabled(true);
                DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishWithFail(false);
                DialogInterface.OnClickListener retryListener = (dialog, which) -> onSubmitClicked();
                if (RequestHelper.isCommunicationError(error)) {
                    getDialogs().showCommunicationError(error, cancelListener, retryListener);
                } else if (RequestHelper.isServerError(error)) {
                    finishWithFail(false);
                }
                // authAPI error response
                else if(error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND){
                    getDialogs().showError(getString(R.string.access_code_error),
                            getString(R.string.access_code_not_valid_message, provisioningStatus.accessCode),
                            null,
                            null,
                            getString(android.R.string.cancel),
                            cancelListener,
                            getString(com.ixravio.cameracapture.production.R.string.retry),
                            null);
                }
                else {
                    if (getDialogs() != null) {
                        getDialogs().showServerError(cancelListener, retryListener);
                    }
                }
            }
        };

        // The credential is looked up by access code alone.
        ProvisioningApiClient.getTenantCredentials(provisioningStatus.accessCode, responseListener, this);

    }

}
