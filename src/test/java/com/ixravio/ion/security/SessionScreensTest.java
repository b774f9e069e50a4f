/*
 * Tests locking, forced logout and user logout on a home screen reached by provisioning with
 * us1-MERCY2 before each test. The lock test follows the page's lock message to the interstitial,
 * whose continue button leads to sign-in through SignInFlow.signInFor, and expects LOGGED_IN
 * again. The other tests drive the force-logout and session-ended screens and check a result code
 * or the LOGIN_REQUIRED state.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppDriver;
import testsupport.SignedIn;
import testsupport.WaitUntil;

/** Locking the session and unlocking it through the interstitial; the user's logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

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
    public void lockedSessionUnlocksThroughTheInterstitial() throws Exception {
        // The home page's lock button.
        SignedIn.pageSends(home.get(), "{\"messageType\":\"AuthenticationLock\"}");

        Intent lockIntent = AppDriver.started(SSOLockInterstitialActivity.class);
        // The state is already PIN_REQUIRED once the lock message is handled, before the
        // interstitial is set up.
        assertEquals(AuthnState.PIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        ActivityController<SSOLockInterstitialActivity> lock =
                Robolectric.buildActivity(SSOLockInterstitialActivity.class, lockIntent).setup();
        // The interstitial shows the tenant's display name and the user's name as last, first.
        assertEquals("Mercy General", ((TextView) lock.get().findViewById(R.id.inter_domain)).getText().toString());
        assertEquals("Doe, Jane", ((TextView) lock.get().findViewById(R.id.inter_full_name)).getText().toString());

        lock.get().findViewById(R.id.inter_continue_button).performClick();
        ActivityController<SSOLoginActivity> login = SignInFlow.signInFor(lock);

        // The login screen finishes with RESULT_OK, and delivering that result makes the
        // interstitial finish too.
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(lock.get().isFinishing());
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
    }

    @Test
    public void forcedLogoutLeftInTheBrowserReportsItsFailure() {
        // Starts the forced logout against the home screen's base URL; SignInFlow.page then finds
        // the browser view it launched, a page that is never answered here.
        SSOLoginManager.startForceLogout(home.get(), home.get().getBaseUrl());
        ActivityController<SSOForceLogoutActivity> forced = AppDriver.open(SSOForceLogoutActivity.class);
        SignInFlow.page();

        // The user backs out of the logout page: the screen resumes with no answer from the page.
        forced.pause().resume();
        // Resuming without a new intent makes the screen give up and finish with result code 11,
        // the failure this test expects.
        assertTrue(forced.get().isFinishing());
        assertEquals(11, shadowOf(forced.get()).getResultCode());
    }

    @Test
    public void userLogoutReachesTheSessionEndedScreen() {
        home.get().findViewById(R.id.logoutButton).performClick();

        ActivityController<SSOSessionEndActivity> ended = AppDriver.open(SSOSessionEndActivity.class);
        assertEquals("Mercy General", ((TextView) ended.get().findViewById(R.id.logout_domain)).getText().toString());
        // LOGIN_REQUIRED appears only after the logout completes, so this polls for up to 20
        // seconds.
        WaitUntil.until(() -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGIN_REQUIRED, 20_000);
    }
}
