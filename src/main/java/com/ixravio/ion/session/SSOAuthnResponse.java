package com.ixravio.ion.session;

import java.util.Map;

/**
 * Reply of the session-create (code exchange) request (Gson model). Its fields carry the same
 * names as those of {@link AuthnResponse}, into which it is turned for storage.
 */
public class SSOAuthnResponse {

	private User user;
	private String tenant;
	private Capabilities capabilities;
	private Map<String, Boolean> features;
	private String idspDescription;
	private String badgeColor;
	private AuthnResponse.UnlockType unlockRestrictionMode;
	private String sessionId;
	private String csrfToken;
	private String unlockSecret;
	private String authzURI;
	private String status;
	private boolean migrateRealm;

	public User getUser() {
		return user;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public AuthnResponse toAuthnResponse() {
		AuthnResponse ar = new AuthnResponse();
		ar.user = user;
		ar.tenant = tenant;
		ar.capabilities = capabilities;
		ar.features = features;
		ar.idspDescription = idspDescription;
		ar.badgeColor = badgeColor;
		if (unlockRestrictionMode != null) {
			ar.unlockRestrictionMode = unlockRestrictionMode;
		}
		ar.sessionId = sessionId;
		ar.csrfToken = csrfToken;
		ar.unlockSecret = unlockSecret;
		ar.authzURI = authzURI;
		ar.status = status;
		ar.migrateRealm = migrateRealm;
		return ar;
	}
}
