/*
 * Declares the operations the app calls to log in and out, check, lock and unlock the session and
 * run an authenticating activity's life cycle, along with access to the PIN and biometric
 * managers. The nested Factory reaches the implementation held by the application, and the PIN and
 * biometric factories reach their managers through it, so all three lookups depend on
 * IonAuthnApplication.getInstance() returning the running application.
 */
package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.SessionCheckHandler;

import org.json.JSONObject;

/**
 * Drives login, logout, session checks and unlock for the application.
 */
public interface AuthenticationManager {

    void checkSession(IonActivity ionActivity, SessionCheckHandler handler);

    void deleteSession(CernResponseListener<CernResponse<String>> deleteListener);

    void deprovisioningLogin(IonActivity ionActivity);

    void enforceAuthnState(IonActivity ionActivity);

    void enforceSecurity(IonActivity ionActivity);

    void forceLogin(IonActivity ionActivity, String reason, boolean unlocking);

    AuthnState getAuthnState();

    /**
     * BiometricManager.Factory.get() returns whatever this returns, and PinManager.Factory.get()
     * does the same through getPinManager.
     */
    BiometricManager getBiometricManager();

    PinManager getPinManager();

    IonResponseHandler getResponseHandler();

    boolean initializeAuthSession(IonActivity ionActivity);

    boolean isLoggedIn();

    boolean isLoggedInWithInactivityCheck();

    void lockSession(IonActivity ionActivity);

    void logout(Context context);

    void logoutClientOnly(IonActivity ionActivity);

    AuthnState restoreAuthentication(boolean useTpm, boolean allowCertificateResets);

    /**
     * The state is one of CREATE, START or RESUME from AuthnActivity.State.
     */
    void runAuthnLifeCycle(IonAuthnActivity ionActivity, AuthnActivity.State state);

    void setAuthnTrackerState(AuthnState authnState);

    void setCurrentlyCheckingSecurity(boolean status);

    void setUserActivity(Context context);

    void startLogin(IonActivity ionActivity, String message);

    void startReauthentication(IonActivity ionActivity, String message);

    void startUnlock(IonActivity ionActivity);

    void unlockSession(IonActivity ionActivity, CernResponseListener<CernResponse<JSONObject>> unlockListener);

    void userInitiatedLogout(Context context);

    /**
     * Hands out the application's one authentication manager.
     */
    final class Factory {
        private Factory() {
        }

        public static AuthenticationManager get() {
            // Asks the application on each call rather than caching, so it follows whatever
            // manager the application holds at that moment.
            return IonAuthnApplication.getInstance().getAuthenticationManager();
        }
    }
}
