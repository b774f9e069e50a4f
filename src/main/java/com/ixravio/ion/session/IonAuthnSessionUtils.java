package com.ixravio.ion.session;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.util.EncryptionException;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Map;

/**
 * Holds the session related information while we communicate between applications.
 *
 * @see IonSessionUtils
 */
@Instrumented
public final class IonAuthnSessionUtils {

	/**
	 * Tag for logging.
	 */
	private static final String TAG = IonAuthnSessionUtils.class.getSimpleName();

	/**
	 * JVM singleton instance of the GSON object.
	 * <p>
	 * This is used when reading and writing the stored authn response.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Session key for the current tenant.
	 */
	static final String TENANT_KEY = IonAuthnSessionUtils.class.getName() + ".TENANT_KEY";

	/**
	 * Session key for the provisioning workflow state. Any stored value counts as provisioning in
	 * progress (see isInProvisioningWorkflow), so clear it by storing null.
	 */
	private static final String PROVISION_WORKFLOW_KEY =
		IonAuthnSessionUtils.class.getName() + ".PROVISION_WORKFLOW_KEY";

	private IonAuthnSessionUtils() {
		//empty private constructor to prevent instantiation
	}

	/**
	 * The last <code>AuthnResponse</code> saved by <code>saveLogoutBroadcastInformation</code>,
	 * kept for the logout broadcast.
	 */
	private static AuthnResponse lastLoggedInAuthnResponse;

	/**
	 * The last tenant saved by <code>saveLogoutBroadcastInformation</code>,
	 * kept for the logout broadcast.
	 */
	private static ProvisionedTenant lastLoggedInTenant;

	/**
	 * Gets the stored authnResponse from the user from the session.store file using the encryption layer present on the
	 * module
	 *
	 * @param context The application's context
	 * @return The decrypted {@link AuthnResponse} value.
	 */
	public static AuthnResponse decryptAuthnResponse(Context context) {
		// Returns null when no file is stored or when decryption fails. Decryption failures are
		// logged and reported, not thrown.
		AuthnResponse authnResponse = null;
		byte[] bytes = null;
		try {
			byte[] sessionBytes = IonSessionUtils.getStoredSessionInfo(context);
			if (sessionBytes == null) {
				return null;
			}
			bytes = IonApplication.getInstance().getEncryption().decrypt(sessionBytes);
		}
		catch (final EncryptionException e) {
			Logger.e(TAG, "Error reading authnResponse", e);
			OrionEventReporterFactory.getInstance().reportException(e, null);
			bytes = null;
		}
		if (bytes != null) {
			authnResponse = GsonInstrumentation.fromJson(gson, new String(bytes, Charsets.UTF_8), AuthnResponse.class);
		}
		return authnResponse;
	}

	/**
	 * Returns the ID of the IDSP that an admin user is using.
	 * <p>
	 * The admin IDSP from the provisioning workflow's tenant credential is preferred; otherwise the one in the
	 * stored tenant info is used.
	 *
	 * @return the ID of the IDSP that an admin user is using
	 */
	public static String getAdminIdsp() {
		// Precedence is per field. A workflow credential whose adminIdsp is null still falls back
		// to the stored tenant's value.
		ProvisioningWorkflowStatus provisionWorkflow =
			SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
		if (provisionWorkflow != null && provisionWorkflow.tenantCredential != null) {
			String adminIdsp = provisionWorkflow.tenantCredential.adminIdsp;
			if (adminIdsp != null) {
				return adminIdsp;
			}
		}

		// Reached when there is no workflow, no credential, or a null adminIdsp. The result is
		// null when no tenant is stored.
		ProvisionedTenant tenant = getTenant();
		return tenant == null ? null : tenant.adminIdsp;
	}

	/**
	 * @return the AuthnResponse object that is stored in the session, or null if none is stored.
	 */
	public static AuthnResponse getAuthnResponse() {
		return SessionStore.getInstance().get(AuthnResponse.AUTHN_RESPONSE_KEY);
	}

	/**
	 * Get the Capabilities instance from the stored authn response or null if not found
	 *
	 * @return The Capabilities instance or null
	 */
	public static Capabilities getCapabilities() {
		AuthnResponse authnResponse = getAuthnResponse();
		return (authnResponse != null) ? authnResponse.getCapabilities() : null;
	}

	/**
	 * @return the entire set of feature flags from the stored authn response or null if not found
	 */
	public static Map<String, Boolean> getFeatures() {
		AuthnResponse authnResponse = getAuthnResponse();
		return (authnResponse != null) ? authnResponse.getFeatures() : null;
	}

	/**
	 * Returns the ID of the IDSP that an end user is using.
	 */
	public static String getIdsp() {
		ProvisioningWorkflowStatus provisionWorkflow =
			SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
		if (provisionWorkflow != null && provisionWorkflow.tenantCredential != null) {
			String idsp = provisionWorkflow.tenantCredential.idsp;
			if (idsp != null) {
				return idsp;
			}
		}

		ProvisionedTenant tenant = getTenant();
		return tenant == null ? null : tenant.idsp;
	}

	/**
	 * Returns the description of the IDSP that an end user is using.

	 * @return Human readable description
	 */
	public static String getIdspDescription() {
		ProvisioningWorkflowStatus provisionWorkflow =
			SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
		// Same per-field precedence as getIdsp: a null description in the credential falls through
		// to the stored tenant.
		if (provisionWorkflow != null
			&& provisionWorkflow.tenantCredential != null
			&& provisionWorkflow.tenantCredential.idspDescription != null) {
			return provisionWorkflow.tenantCredential.idspDescription;
		}

		ProvisionedTenant tenant = getTenant();

		return tenant == null ? null : tenant.idspDescription;
	}

	/**
	 * Only meant for the logout broadcast; this method should be considered private API!
	 *
	 * @return the last authn response saved for the logout broadcast
	 */
	public static AuthnResponse getLogoutBroadcastAuthnResponse() {
		return lastLoggedInAuthnResponse;
	}

	/**
	 * Only meant for the logout broadcast; this method should be considered private API!
	 *
	 * @return the last saved tenant for the logout broadcast intent.
	 */
	public static ProvisionedTenant getLogoutBroadcastTenant() {
		return lastLoggedInTenant;
	}

	/**
	 * @return the state of the provisioning and login workflow
	 */
	public static ProvisioningWorkflowStatus getProvisioningWorkflow() {
		return SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
	}

	/**
	 * @return the tenant stored in the session, or null if not found.
	 */
	public static ProvisionedTenant getTenant() {
		return SessionStore.getInstance().get(TENANT_KEY);
	}

	/**
	 * Returns the ID of the tenant the user is using.
	 */
	public static String getTenantId() {
		ProvisioningWorkflowStatus provisionWorkflow =
			SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
		if (provisionWorkflow != null && provisionWorkflow.tenantCredential != null) {
			String tenantId = provisionWorkflow.tenantCredential.tenantId;
			if(tenantId != null) {
				return tenantId;
			}
		}

		ProvisionedTenant tenant = getTenant();
		// With no stored tenant this returns an empty string rather than null. setAuthnResponse
		// writes that value into the saved response.
		return tenant == null ? "" : tenant.tenantId;
	}

	/**
	 * Get the best source of the tenant that will be associated with the next authnResponse.
	 * <p>
	 * This provides a tenant built from the provisioning workflow's tenant credential if the workflow is running,
	 * or the stored tenant otherwise.
	 */
	public static ProvisionedTenant getTenantInfo() {
		ProvisioningWorkflowStatus provisionWorkflow =
			SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);

		// Unlike the single-field getters, there is no per-field fallback here. Once a credential
		// exists, a fresh tenant is built from these six fields, nulls included, and any other
		// tenant fields keep their defaults.
		if (provisionWorkflow != null && provisionWorkflow.tenantCredential != null) {
			ProvisionedTenant provTenant = new ProvisionedTenant();
			provTenant.regionId = provisionWorkflow.tenantCredential.regionId;
			provTenant.prod = provisionWorkflow.tenantCredential.prod;
			provTenant.tenantId = provisionWorkflow.tenantCredential.tenantId;
			provTenant.tenantDisplay = provisionWorkflow.tenantCredential.tenantDisplay;
			provTenant.idsp = provisionWorkflow.tenantCredential.idsp;
			provTenant.adminIdsp = provisionWorkflow.tenantCredential.adminIdsp;
			return provTenant;
		}
		else {
			return getTenant();
		}
	}

	/**
	 * Return user object stored in the session.
	 *
	 * @return The User from the session, or null if not found
	 */
	public static User getUser() {
		AuthnResponse authnResponse = getAuthnResponse();
		return (authnResponse != null) ? authnResponse.getUser() : null;
	}

	/**
	 * Check if a feature is enabled or not.
	 *
	 * @param feature name of the feature
	 * @return true if the feature exists in features and has the value true
	 */
	public static Boolean isFeatureEnabled(String feature) {
		Map<String, Boolean> features = getFeatures();
		if (features == null) {
			return false;
		}

		Boolean value = features.get(feature);
		// A missing key and a null value both count as disabled.
		return (value == null) ? false : value;
	}

	/**
	 * @return true if the provisioning workflow is in place, and the discovery state indicates a user was discovered
	 */
	public static Boolean isInDiscoveryWorkflow() {
		ProvisioningWorkflowStatus workflow = getProvisioningWorkflow();
		// A workflow alone is not enough; its discovery flag must also be set.
		return workflow != null && workflow.discovery == true;
	}

	/**
	 * @return true if provisioning is in progress
	 */
	public static Boolean isInProvisioningWorkflow() {
		return getProvisioningWorkflow() != null;
	}

	/**
	 * Save the hasExceededMaxAttempts boolean in the User object in the Session (and to session.store)
	 * for access from anywhere the User object is accessible (using authnResponse.getUser())
	 */
	public static void persistHasExceededMaxAttempts(Context context, boolean hasExceededMaxAttempts) {
		// The user is changed in place inside the session's response, then the whole response is
		// re-encrypted and written. Nothing happens when there is no response or no user.
		AuthnResponse authnResponse = getAuthnResponse();
		User user = authnResponse != null ? authnResponse.getUser() : null;

		if (user != null) {
			user.setHasExceededMaxAttempts(hasExceededMaxAttempts);
			setAuthnResponse(context, authnResponse);
		}
	}

	/**
	 * Save the hasPin boolean in the User object in the Session (and to session.store)
	 * for access from anywhere the User object is accessible (using authnResponse.getUser())
	 */
	public static void persistHasPin(Context context, boolean hasPin) {
		User user = getUser();
		if (user != null) {
			user.setHasPin(hasPin);
			// getUser and getAuthnResponse read the same session entry, so the user changed above
			// is the one that gets serialized.
			setAuthnResponse(context, getAuthnResponse());
		}
	}

	/**
	 * Save the value of pinServiceDown in the User object in the Session (and to session.store)
	 * for access from anywhere the User object is accessible (using authnResponse.getUser())
	 */
	public static void persistPinServiceDown(Context context, boolean pinServiceDown) {
		User user = getUser();
		if (user != null) {
			user.setPinServiceDown(pinServiceDown);
			setAuthnResponse(context, getAuthnResponse());
		}
	}

	/**
	 * Reload the stored authnResponse and its tenant into the session. Optionally copies the cookies to the WebView.
	 */
	public static boolean reloadAuthnResponse(Context context, boolean loadCookies) {
		// The session is filled only when a matching tenant is found. Otherwise this returns false
		// and leaves the tenant and response entries as they were. The screen-capture capability
		// below is applied before the lookup, so it is set even then.
		AuthnResponse authnResponse = decryptAuthnResponse(context);
		if (authnResponse != null) {
			Capabilities capabilities = authnResponse.getCapabilities();
			if (capabilities != null) {
				IonAuthnActivity.setAllowInsecureWindowCapability(capabilities.screenCaptureEnabled());
			}
			String tenantId = authnResponse.getTenant();
			if (authnResponse.getUser() != null && tenantId != null) {
				User user = authnResponse.getUser();
				// Shared provisions are matched without an openId.
				String openId = user.isSharedProvision() ? null : user.getOpenId();
				ProvisionedTenant tenant = ProvisionedTenantStore.findTenant(tenantId,
						user.getIdsp(),
						null,
						openId,
						true
				);
				// Second lookup without any openId, for tenants stored without one.
				if (tenant == null) {
					tenant = ProvisionedTenantStore.findTenant(tenantId, user.getIdsp(), null, null, true);
				}
				// The tenant is set before the response, and cookies are copied only after both
				// are in the session.
				if (tenant != null) {
					IonAuthnSessionUtils.setTenant(tenant);
					SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, authnResponse);
					if (loadCookies) {
						// Copy the cookies from any cookieManager into the webviewCookieManager
						CookieUtil.copyCookiesToWebview(context);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Remember the current authn response and tenant for the logout broadcast.
	 */
	public static void saveLogoutBroadcastInformation() {
		// Both values are read from the live session. Called after the session is cleared, they
		// save nulls.
		lastLoggedInAuthnResponse = getAuthnResponse();
		lastLoggedInTenant = getTenant();
	}

	/**
	 * Save the AuthnResponse object, so that we'll be able to access it when the activity is killed in the background
	 *
	 * @param context The context of your application
	 * @param authnResponse The new AuthnReponse object to save
	 */
	public static void setAuthnResponse(final Context context, final AuthnResponse authnResponse) {
		Logger.d(TAG, "setAuthnResponse response = " + authnResponse);
		// The session entry is replaced before the disk write. If encryption fails, memory holds
		// the new response, the file keeps the old one, and a RuntimeException is thrown.
		SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, authnResponse);

		try {
			// A null response deletes the stored file as well as clearing the session entry.
			if (authnResponse == null) {
				Logger.d(TAG, "clearing response");
				IonSessionUtils.updateStoredSessionInfo(context, null);
				return;
			}

			// Keep the user's globalId and openId in sync, preferring globalId.
			User responseUser = authnResponse.getUser();
			// When both ids are set, globalId wins and overwrites openId. The passed object itself
			// is modified.
			if (responseUser != null) {
				if (responseUser.getGlobalId() != null) {
					responseUser.setOpenId(responseUser.getGlobalId());
				}
				else if (responseUser.getOpenId() != null) {
					responseUser.setGlobalId(responseUser.getOpenId());
				}
			}
			// The tenant is overwritten with the current tenant id, preferring the workflow
			// credential. It is an empty string when neither is present.
			authnResponse.setTenant(getTenantId());

			final String json = GsonInstrumentation.toJson(gson, authnResponse);
			Logger.d(TAG, "saving json");

			// Encrypt and write to the file.
			final byte[] bytes = IonApplication.getInstance().getEncryption().encrypt(json.getBytes());
			IonSessionUtils.updateStoredSessionInfo(context, bytes);
		}
		catch (final EncryptionException e) {
			Logger.e(TAG, e.getMessage());
			OrionEventReporterFactory.getInstance().reportException(e, null);
			throw new RuntimeException("Error persisting authnResponse", e);
		}
	}

	/**
	 * @param workflow state of the provisioning workflow
	 */
	public static void setProvisioningWorkflow(ProvisioningWorkflowStatus workflow) {
		SessionStore.getInstance().put(PROVISION_WORKFLOW_KEY, workflow);
	}

	/**
	 * Sets the unlock restriction mode on the stored authn response and persists it.
	 */
	public static void setShouldShowUnlockMode(String unlockRestrictionMode, int timeOutMinutes) {
		// With no response in the session, authnResponse is null and nothing is persisted.
		AuthnResponse authnResponse = setUnlockMode(getAuthnResponse(), unlockRestrictionMode, timeOutMinutes);
		if (authnResponse != null) {
			setAuthnResponse(IonApplication.getInstance(), authnResponse);
		}
	}

	/**
	 * Set the current tenant from the store of tenants.
	 *
	 * @param tenant
	 *            - the new ProvisionedTenant to use
	 */
	public static void setTenant(ProvisionedTenant tenant) {
		Logger.d(TAG, "setTenant = " + tenant);
		SessionStore.getInstance().put(TENANT_KEY, tenant);
	}

	/**
	 * Set the unlock restriction mode on an authnResponse object.
	 * @param authnResponse the authn response to update
	 * @param unlockRestrictionMode the new unlock restriction mode
	 * @return authnResponse with the new unlockRestrictionMode
	 */
	public static AuthnResponse setUnlockMode(AuthnResponse authnResponse, String unlockRestrictionMode, int timeOutMinutes) {
		// A null mode or null response leaves authnResponse unchanged.
		if (authnResponse != null && unlockRestrictionMode != null) {
			authnResponse.setUnlockRestrictionMode(AuthnResponse.UnlockType.valueOf(unlockRestrictionMode));
			// If the unlockRestrictionMode is DURATION_LIMITED and the timeOutMinutes is less than 30 mins, then the app switcher shouldn't see the Unlock button.
			if (authnResponse.getUnlockRestrictionMode() == AuthnResponse.UnlockType.durationLimited && timeOutMinutes < 30) {
				authnResponse.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
			}
		}
		return authnResponse;
	}

	/**
	 * Should SSOUnlockButton show?
	 * @return true if authnResponse.getUnlockRestrictionMode() isn't DISABLED
	 */
	public static boolean shouldShowSSOUnlock() {
		AuthnResponse authnResponse = getAuthnResponse();
		// Defaults to showing the button when no response is stored.
		boolean shouldShow = true;
		if(authnResponse != null) {
			switch (authnResponse.getUnlockRestrictionMode())
			{
				case disabled:
					shouldShow = false;
					break;
			}
		}
		return shouldShow;
	}

}
