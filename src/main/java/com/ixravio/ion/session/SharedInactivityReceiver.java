package com.ixravio.ion.session;

import android.content.Intent;

/**
 * Builds the login / logout broadcasts through which the apps sharing a sign-in follow each
 * other's authentication state.
 */
public final class SharedInactivityReceiver {

	public static final String LOGIN_ACTION = "com.ixravio.ion.session.LOGIN_ACTION";
	public static final String LOGOUT_ACTION = "com.ixravio.ion.session.LOGOUT_ACTION";
	public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
	public static final String OPEN_ID_EXTRA = "com.ixravio.ion.session.OPEN_ID";
	public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";

	private SharedInactivityReceiver() {
	}

	/**
	 * @param login true for a login broadcast, false for a logout broadcast
	 */
	public static Intent createAuthIntent(String username, String openId, String tenantId, boolean login) {
		Intent intent = new Intent(login ? LOGIN_ACTION : LOGOUT_ACTION);
		intent.putExtra(USER_NAME_EXTRA, username);
		intent.putExtra(OPEN_ID_EXTRA, openId);
		intent.putExtra(TENANT_ID_EXTRA, tenantId);
		return intent;
	}
}
