package com.ixravio.ion.security;

/**
 * Base of the security layer's own screens (unlock, lock interstitial). They run the
 * authentication life cycle but are not tracked as SSO screens.
 */
public abstract class IonPlatformActivity extends IonAuthnActivity {
    public IonPlatformActivity() {
        sSOTracking = false;
    }
}
