/*
 * Drives the badge screen (TenantManagementActivity) after provisioning a shared device through
 * SignInFlow. One test returns from the sign-in page and expects a signed-in state for
 * mercy-general. The other clears the browser's cookies, closes the automatic sign-in,
 * long-presses the only badge and expects GettingStarted with no stored tenants. Activity life
 * cycles are moved by hand through Robolectric controllers to mimic screens covering one another.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppDriver;
import testsupport.Browser;
import testsupport.WaitUntil;

/** The badge (tenant) screen: joining the browser's sign-in, and removing a badge. */
@RunWith(RobolectricTestRunner.class)
public class BadgeScreensTest {

    @Before
    public void setUp() throws Exception {
        SignInFlow.newDevice();
        // A shared device: provisioning leaves nobody signed in, the browser keeps its sign-in.
        SignInFlow.provision("us1-SHARED1");
    }

    @Test
    public void badgeScreenJoinsTheBrowserSignIn() throws Exception {
        ActivityController<TenantManagementActivity> badges = AppDriver.launch().followTo(TenantManagementActivity.class, 20_000);
        SignInFlow.returnFromPage(badges);

        // Waits up to 20 seconds for the badge screen to finish before the state is read.
        WaitUntil.until(() -> badges.get().isFinishing(), 20_000);
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        assertEquals("mercy-general", IonAuthnSessionUtils.getTenantId());
    }

    @Test
    public void removingTheOnlyBadgeReturnsToGettingStarted() throws Exception {
        // Clears the sign-in the browser kept from setUp.
        Browser.clearCookies();
        ActivityController<TenantManagementActivity> badges = AppDriver.launch().followTo(TenantManagementActivity.class, 20_000);
        SignInFlow.returnFromPage(badges);
        // The only badge signs in by itself; the user closes that sign-in page and is back on the list.
        Intent autoLogin = AppDriver.started(SSOLoginActivity.class);
        // The badge screen is paused and stopped as it would be while the sign-in screen covers
        // it, and restarted once that screen's result is delivered.
        badges.pause().stop();
        ActivityController<SSOLoginActivity> closed = Robolectric.buildActivity(SSOLoginActivity.class, autoLogin).setup();
        SignInFlow.page();
        // Restart and resume mimic the user coming back after closing the sign-in page.
        closed.pause().stop().restart().resume();
        SignInFlow.deliverResult(badges, autoLogin, closed);
        badges.restart().resume();

        ExpandableListView list = badges.get().findViewById(R.id.tenantList);
        // A one-element array lets the lambda store the row it finds; the loop keeps the last
        // child that has a tenant name view.
        View[] row = new View[1];
        WaitUntil.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.tenant_domain_name_pretty) != null) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        assertEquals("Mercy General", ((TextView) row[0].findViewById(R.id.tenant_domain_name_pretty)).getText().toString());
        // A long press opens the confirmation dialog that ShadowDialog reports as the latest.
        row[0].performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Removing asks the badge's user to sign in first.
        SignInFlow.signInFor(badges);

        AppDriver.started(GettingStartedActivity.class);
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }
}
