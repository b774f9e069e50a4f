package com.ixravio.ion.security;

/**
 * Base of the security layer's own screens (unlock, lock interstitial), which the authentication
 * manager treats apart from the app's screens.
 */
public abstract class IonPlatformActivity extends IonAuthnActivity {
}
