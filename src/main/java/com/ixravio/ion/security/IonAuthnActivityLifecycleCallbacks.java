package com.ixravio.ion.security;

/**
 * Activity life cycle callbacks of an authenticating application.
 */
public class IonAuthnActivityLifecycleCallbacks extends IonActivityLifecycleCallbacks {
    public IonAuthnActivityLifecycleCallbacks(IonAuthnApplication app) {
        super(app);
    }
}
