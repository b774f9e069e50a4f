package com.ixravio.ion.security;

import android.content.Intent;

/**
 * An enum for all possible SSO Authentication states.
 */
public enum AuthnState {
    /**
     * Constant names are part of the broadcast format. States travel as their name strings and are
     * rebuilt with valueOf, so renaming a constant breaks receivers.
     */
    LOGGED_IN, LOGIN_REQUIRED, PIN_REQUIRED, NO_CERTIFICATE, REAUTH_REQUIRED, AUTH_PENDING;

    /** The action of the broadcast intent for authentication related changes. */
    public static final String AUTHN_BROADCAST_ACTION = "com.ixravio.ion.security.AuthnState";

    /** The action of the broadcast intent for SSO authentication related changes. */
    public static final String SSO_AUTHN_BROADCAST_ACTION = "com.ixravio.ion.security.SSOAuthnState";

    /**
     * Another action for SSO authentication broadcasts.
     */
    public static final String SSO_AUTHN_XBROADCAST_ACTION = "com.ixravio.ion.security.SSOAuthnStateX";

    /** Key used to fetch the ID related to SSO authentication state changes. This can be null or absent for normal security state changes. */
    public static final String APPLICATION_ID_EXTRA = "com.ixravio.ion.session.APPLICATION_ID";
    /** The current or new authentication state. */
    public static final String CURRENT_AUTHN_STATE_EXTRA = AuthnState.class.getName() + ".CURRENT_AUTHN_STATE_EXTRA";
    /** The previous authentication state. */
    public static final String PREVIOUS_AUTHN_STATE_EXTRA = AuthnState.class.getName() + ".PREVIOUS_AUTHN_STATE_EXTRA";

    /**
     * Returns the current authentication state in an {@link Intent}.
     *
     * @param intent the intent from a received broadcast
     * @return the AuthnState or null
     */
    public static AuthnState getCurrent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String state = intent.getStringExtra(CURRENT_AUTHN_STATE_EXTRA);
        // valueOf throws IllegalArgumentException for a string that is not an exact constant name.
        // Only an absent extra gives null.
        return (state != null ? valueOf(state) : null);
    }

    /**
     * Returns the previous authentication state in an {@link Intent}.
     *
     * @param intent the intent from a received broadcast
     * @return the AuthnState or null
     */
    public static AuthnState getPrevious(Intent intent) {
        if (intent == null) {
            return null;
        }
        String state = intent.getStringExtra(PREVIOUS_AUTHN_STATE_EXTRA);
        return (state != null ? valueOf(state) : null);
    }

    /**
     * Query the intent for a login action. That is, the previous state was login_required or no_certificate and the
     * new state is logged_in, pin_required or reauth_required.
     *
     * @param intent the intent from a received broadcast
     * @return true if we've logged in, false otherwise.
     */
    public static boolean isLogIn(Intent intent) {
        AuthnState authnState = getCurrent(intent);
        boolean isLogin = authnState == LOGGED_IN || authnState == PIN_REQUIRED || authnState == REAUTH_REQUIRED;
        authnState = getPrevious(intent);
        // AUTH_PENDING, or a null previous or current state, never counts as a login. Example:
        // LOGIN_REQUIRED to PIN_REQUIRED is a login; REAUTH_REQUIRED to LOGGED_IN is not.
        return (authnState == LOGIN_REQUIRED || authnState == NO_CERTIFICATE) && isLogin;
    }

    /**
     * Whether the state is logged in.
     *
     * @param newState the state to check
     * @return true if the state is logged in
     */
    private static boolean isLoggedIn(AuthnState newState) {
        return newState == LOGGED_IN;
    }

    /**
     * Whether the state requires a login.
     *
     * @param newState the state to check
     * @return true if the state is login required
     */
    private static boolean isLoginRequired(AuthnState newState) {
        return newState == LOGIN_REQUIRED;
    }

    /**
     * Query the intent for a logout action. That is, that the last state was logged_in, pin_required or
     * reauth_required and the current state is login_required or no_certificate.
     *
     * @param intent the intent from a received broadcast
     * @return true if we've logged out, false otherwise.
     */
    public static boolean isLogout(Intent intent) {
        AuthnState authnState = getCurrent(intent);
        boolean isLogout = authnState == LOGIN_REQUIRED || authnState == NO_CERTIFICATE;
        authnState = getPrevious(intent);
        // This mirrors isLogIn with the two state groups swapped. A null intent gives false.
        return (authnState == LOGGED_IN || authnState == PIN_REQUIRED || authnState == REAUTH_REQUIRED) && isLogout;
    }

    /**
     * Whether the state requires a PIN.
     *
     * @param newState the state to check
     * @return true if the state is pin required
     */
    private static boolean isPinRequired(AuthnState newState) {
        return newState == PIN_REQUIRED;
    }

    /**
     * Whether the state is one of the SSO authentication states: pin_required, logged_in or login_required.
     *
     * @param newState the state to check
     * @return true if the state is one of those states.
     */
    public static boolean isSSOAuthnState(AuthnState newState) {
        // REAUTH_REQUIRED, NO_CERTIFICATE, AUTH_PENDING and null all give false.
        return isPinRequired(newState) || isLoggedIn(newState) || isLoginRequired(newState);
    }

    /**
     * Determine if a session has been created for the state; that is, logged_in, pin_required or reauth_required.
     *
     * @param newState the new authn state to check
     * @return true if the state is one in which a session exists.
     */
    public static boolean isSessionCreatedState(AuthnState newState) {
        // This is the same group isLogIn accepts as the current state and isLogout expects as the
        // previous state; keep the three in step.
        return newState == LOGGED_IN || newState == PIN_REQUIRED || newState == REAUTH_REQUIRED;
    }
}
