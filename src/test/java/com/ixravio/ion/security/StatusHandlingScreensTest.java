/*
 * Tests how the shared response handler reacts to server statuses on a home screen reached by
 * provisioning with us1-MERCY2. Each test provokes one status: it clears the session cookie,
 * lowers the installed version name, or calls handleStatus directly. It then checks the screen
 * started or dialog shown, and the handler's static state.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.request.CernVolley;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppDriver;
import testsupport.WaitUntil;

/** The common handling of the server's 401, 412 and 423 answers on a signed-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusHandlingScreensTest {

    /**
     * Home screen of the signed-in user, rebuilt by setUp for each test.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        SignInFlow.newDevice();
        home = SignInFlow.signedIn("us1-MERCY2");
    }

    @Test
    public void unauthorizedAnswerStartsReauthentication() {
        // The server no longer knows the session: the lock request is answered 401.
        CernVolley.clearSessionCookie(home.get());
        // lockSession sends a server request, and without the cookie that request is answered 401,
        // which the handler turns into reauthentication.
        IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(home.get());

        Intent reauth = AppDriver.started(SSOLockInterstitialActivity.class);
        assertEquals("com.ixravio.ion.security.REAUTHENTICATION_ACTION", reauth.getAction());
        // The handler keeps a static reauthenticating flag and records the one unauthorized
        // request that triggered it.
        assertTrue(IonCommonResponseHandler.reauthenticating);
        assertEquals(1, IonCommonResponseHandler.unauthorizedRequests.size());
    }

    @Test
    public void preconditionFailedAnswerShowsTheUpdateDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Version name 0.1.0 is below the server's minimum, so the same lock request now fails on
        // the version precondition.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.1.0";
        IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(home.get());

        AlertDialog update = (AlertDialog) WaitUntil.dialog(m -> m.startsWith("This version of the app is no longer supported"), 20_000);
        // Only "Update Now": the expired build can't go on.
        assertEquals(android.view.View.GONE, update.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void lockedAnswerStartsTheUnlock() {
        // A page in the web view reports that the server answered 423.
        assertTrue(!IonAuthnApplication.getInstance().getAuthenticationManager().getResponseHandler().handleStatus(423, home.get()));

        assertEquals(AuthnState.PIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        Intent unlock = AppDriver.started(SSOLockInterstitialActivity.class);
        assertTrue(unlock.getBooleanExtra(SSOLoginActivity.UNLOCKING_EXTRA, false));
    }
}
