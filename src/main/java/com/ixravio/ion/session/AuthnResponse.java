package com.ixravio.ion.session;

import java.util.Map;

/**
 * The session of the signed-in user (Gson model), built from the session-create reply and kept
 * encrypted in session.store.
 */
public class AuthnResponse {

	/**
	 * Session store key of the current authn response.
	 */
	public static final String AUTHN_RESPONSE_KEY = AuthnResponse.class.getName() + ".AUTHN_RESPONSE_KEY";

	/**
	 * How the session may be unlocked by its unlock secret.
	 */
	public enum UnlockType {
		enabled, durationLimited, disabled
	}

	User user;
	String tenant;
	Capabilities capabilities;
	Map<String, Boolean> features;
	String idspDescription;
	String badgeColor;
	UnlockType unlockRestrictionMode = UnlockType.enabled;
	String sessionId;
	String csrfToken;
	String unlockSecret;
	boolean isSSOSession;
	String ionServerSessionId;
	String authzURI;
	String status;
	boolean migrateRealm;

	public User getUser() {
		return user;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public Map<String, Boolean> getFeatures() {
		return features;
	}

	public String getIdspDescription() {
		return idspDescription;
	}

	public String getBadgeColor() {
		return badgeColor;
	}

	public UnlockType getUnlockRestrictionMode() {
		return unlockRestrictionMode;
	}

	public void setUnlockRestrictionMode(UnlockType unlockRestrictionMode) {
		this.unlockRestrictionMode = unlockRestrictionMode;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public String getUnlockSecret() {
		return unlockSecret;
	}

	public boolean getIsSSOSession() {
		return isSSOSession;
	}

	public void setIsSSOSession(boolean isSSOSession) {
		this.isSSOSession = isSSOSession;
	}

	public void setIonServerSessionId(String ionServerSessionId) {
		this.ionServerSessionId = ionServerSessionId;
	}

	public String getAuthzURI() {
		return authzURI;
	}

	/**
	 * @return the session status, one of the names of {@link SessionCheckHandler.Status} in any case
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return true when the user's realm moved and the badge must be provisioned again
	 */
	public boolean migrateRealm() {
		return migrateRealm;
	}

	@Override
	public String toString() {
		return "AuthnResponse{tenant='" + tenant + "', status='" + status + "', user=" + user + "}";
	}
}
