package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppDriver;
import testsupport.Browser;
import testsupport.WaitUntil;

/** Signing in through the sign-in page from the app's start, on a provisioned device. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

    @Before
    public void setUp() throws Exception {
        SignInFlow.newDevice();
    }

    @Test
    public void signInReachesTheHomeScreen() throws Exception {
        // A shared device: provisioning leaves nobody signed in.
        SignInFlow.provision("us1-SHARED1");
        // A browser without a sign-in of its own: the badge screen's background join finds nobody.
        Browser.clearCookies();

        ActivityController<TenantManagementActivity> badges = AppDriver.launch().followTo(TenantManagementActivity.class, 20_000);
        SignInFlow.returnFromPage(badges);
        SignInFlow.signInFor(badges);
        WaitUntil.until(() -> badges.get().isFinishing(), 20_000);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.logoutButton).getVisibility());
    }
}
