/*
 * Tests that an expired build is stopped at sign-in on a device provisioned with us1-SHARED1. The
 * installed version is set low and the last check time to zero so that a check runs on launch. The
 * badge screen's page round trip then opens the login screen, which should show the Update
 * Required dialog instead of a sign-in page. Pressing Update Now must start a view of the build
 * settings' fallback update URL and finish the login screen.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.util.PreferenceHelperImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppDriver;
import testsupport.Browser;
import testsupport.WaitUntil;

/** The version check before sign-in stays in force. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckScreensTest {

    /**
     * Provisioning a shared code leaves nobody signed in, so launching reaches the badge screen
     * rather than home.
     */
    @Before
    public void setUp() throws Exception {
        SignInFlow.newDevice();
        SignInFlow.provision("us1-SHARED1");
    }

    @Test
    public void expiredVersionBlocksSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An old build, below the server's minimum version, that has not checked its version today.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.1.0";
        // Zero as the last check time makes the check overdue, so it runs on this launch.
        new PreferenceHelperImpl(app).setLastVersionCheck(0);
        // Without browser cookies the badge screen's background join finds nobody, and the flow
        // goes on to the login screen.
        Browser.clearCookies();

        ActivityController<TenantManagementActivity> badges = AppDriver.launch().followTo(TenantManagementActivity.class, 20_000);
        SignInFlow.returnFromPage(badges);
        ActivityController<SSOLoginActivity> login = AppDriver.open(SSOLoginActivity.class);

        // The check answers "expired": only "Update Now" is offered, and no sign-in page opens.
        AlertDialog dialog = updateDialog();
        assertEquals("This version of the app is no longer supported. Please update to continue.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // Nothing was started, so no sign-in page opened behind the dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());

        // "Update Now" opens the update page and closes the sign-in screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-looper work so the click's start of the update page and the login
        // screen's finish have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(IonApplication.getInstance().getBuildSettings().getValue("fallbackUpdateUrl"), update.getDataString());
        assertTrue(login.get().isFinishing());
    }

    /**
     * Polls up to 20 seconds until the latest dialog is a showing AlertDialog titled Update
     * Required; the null check on the title view skips dialogs that have none.
     */
    private static AlertDialog updateDialog() {
        WaitUntil.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && d.findViewById(androidx.appcompat.R.id.alertTitle) != null
                    && "Update Required".contentEquals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        }, 20_000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
