package com.ixravio.ion.security;

/**
 * An activity whose life cycle is driven by the authentication manager.
 */
public interface AuthnActivity {
    /**
     * Life cycle states, declared in life cycle order (callers compare their ordinals).
     */
    enum State {
        CREATE, START, RESUME
    }

    void onAuthnCreate();

    void onAuthnStart();

    void onAuthnResume();
}
