/*
 * Robolectric tests of device provisioning with an access code. Each test resets process-wide
 * state through SignInFlow.newDevice. It then drives the getting-started, access code, badge and
 * PIN screens by clicking their views and handing results between activity controllers. Finally it
 * checks the provisioned tenant store, the session's tenant and the authentication state. Results
 * that appear only after later work are polled with WaitUntil, bounded at 20 seconds.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testsupport.AppDriver;
import testsupport.WaitUntil;

/** Provisioning the device with an access code, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningScreensTest {

    /**
     * Runs before each test so that every test gets its own random device id at the server, a
     * cleared device map and reset static flags.
     */
    @Before
    public void setUp() throws Exception {
        SignInFlow.newDevice();
    }

    @Test
    public void accessCodeProvisionsTheDeviceAndSignsIn() throws Exception {
        // Launches the app and follows its start-up screens until the getting-started screen
        // appears, waiting up to 20 seconds.
        ActivityController<GettingStartedActivity> gettingStarted = AppDriver.launch().followTo(GettingStartedActivity.class, 20_000);
        // Pressing Enter starts the access code screen, which the next line opens from the started
        // intent.
        gettingStarted.get().findViewById(R.id.getting_started_button_enter).performClick();
        ActivityController<AccessCodeActivity> accessCode = AppDriver.open(AccessCodeActivity.class);

        // The assertions below expect this code to resolve to the tenant mercy-general with the
        // user jdoe.
        SignInFlow.submitCode(accessCode, "us1-MERCY1");
        // Follows the sign-in page round trip and hands the login screen's result back to the
        // access code screen, which then completes the claim.
        SignInFlow.signInFor(accessCode);

        // Claimed and signed in; a user without a PIN is then asked to create one.
        WaitUntil.until(() -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN, 20_000);
        AppDriver.started(com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity.class);
        // Exactly one tenant is stored, the one this code claimed.
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        assertEquals(1, tenants.size());
        assertEquals("mercy-general", tenants.get(0).tenantId);
        assertEquals("jdoe", tenants.get(0).user.username);
    }

    /**
     * A device already provisioned with one code adds a second location from the badge screen's
     * menu. After the PIN offer is declined, both tenants stay stored and the session's tenant is
     * the newly added one.
     */
    @Test
    public void secondBadgeAddedFromTheBadgeScreenStays() {
        SignInFlow.provision("us1-LAKE01");
        // The badge screen's menu starts the access code screen with an intent that is kept, so
        // the result can later be delivered back with that same intent.
        ActivityController<TenantManagementActivity> badges = Robolectric.buildActivity(TenantManagementActivity.class).setup();
        shadowOf(badges.get()).clickMenuItem(R.id.menu_item_add_location);
        Intent add = AppDriver.started(AccessCodeActivity.class);
        ActivityController<AccessCodeActivity> accessCode = Robolectric.buildActivity(AccessCodeActivity.class, add).setup();
        SignInFlow.submitCode(accessCode, "us1-MERCY1");
        // The login screen is torn down once its result is delivered, and the access code screen
        // is paused and resumed as it would be when the screen above it closes.
        SignInFlow.signInFor(accessCode).pause().stop().destroy();
        accessCode.pause().resume();

        // "Not Now" to the PIN offer; the access code screen and then the badge screen close.
        Intent offer = AppDriver.started(PinCreateWizardActivity.class);
        // The wizard is built from the intent the access code screen started, so its result
        // matches that request.
        ActivityController<PinCreateWizardActivity> wizard = Robolectric.buildActivity(PinCreateWizardActivity.class, offer).setup();
        wizard.get().findViewById(R.id.pin_cancel_button).performClick();
        // Results travel back in stack order: first the wizard's result to the access code screen,
        // then the access code screen's result to the badge screen, whose finishing is checked
        // next.
        SignInFlow.deliverResult(accessCode, offer, wizard);
        SignInFlow.deliverResult(badges, add, accessCode);

        assertTrue(badges.get().isFinishing());
        assertEquals(2, ProvisionedTenantStore.getAll().size());
        // The session's tenant is the second code's tenant, not the one provisioned first with
        // us1-LAKE01.
        assertEquals("mercy-general", IonAuthnSessionUtils.getTenantId());
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
    }

    /**
     * An empty submission and an unknown code both produce the not-valid dialog, and neither
     * stores a tenant nor closes the screen.
     */
    @Test
    public void emptyOrUnknownCodeShowsItsError() {
        // The access code screen is built directly here, so the workflow status it works with is
        // set first, as in SignInFlow.provision.
        IonAuthnSessionUtils.setProvisioningWorkflow(new ProvisioningWorkflowStatus());
        ActivityController<AccessCodeActivity> accessCode = Robolectric.buildActivity(AccessCodeActivity.class).setup();
        EditText field = accessCode.get().findViewById(R.id.editTextAccessCode);
        // Submit starts disabled on an empty field, so the Enter key is what sends the empty code
        // to the check.
        assertFalse(accessCode.get().findViewById(R.id.btnSubmit).isEnabled());

        // Enter on the empty field: no region, and the server knows no such code.
        accessCode.get().onKey(field, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The double space is the empty code formatted into the message between "code" and "is".
        assertEquals("The access code  is not valid.", errorMessage());
        // Dismissed so that the next error check reads the new dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();

        SignInFlow.submitCode(accessCode, "us1-NOSUCH");
        assertEquals("The access code us1-NOSUCH is not valid.", errorMessage());
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
        assertFalse(accessCode.get().isFinishing());
    }

    /**
     * Visiting About from either provisioning screen and coming back must start no other screen,
     * and the provisioning workflow must still be set afterwards.
     */
    @Test
    public void returningFromAboutStaysOnTheProvisioningScreens() {
        ActivityController<GettingStartedActivity> gettingStarted = AppDriver.launch().followTo(GettingStartedActivity.class, 20_000);
        shadowOf(gettingStarted.get()).clickMenuItem(R.id.menu_item_about_app);
        AppDriver.started(AboutAppActivity.class);
        // Plays the About screen closing over this one: stop, restart and resume.
        gettingStarted.pause().stop().restart().resume();
        // Null means resuming started nothing, such as a jump to another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        gettingStarted.get().findViewById(R.id.getting_started_button_enter).performClick();
        ActivityController<AccessCodeActivity> accessCode = AppDriver.open(AccessCodeActivity.class);
        shadowOf(accessCode.get()).clickMenuItem(R.id.menu_item_about_app);
        AppDriver.started(AboutAppActivity.class);
        accessCode.pause().stop().restart().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(IonAuthnSessionUtils.getProvisioningWorkflow());
    }

    /** Waits for the error dialog the access code screen shows and returns its message. */
    private static String errorMessage() {
        // Polls up to 20 seconds for a dialog whose message is not empty, then reads the
        // framework's standard message view.
        return ((TextView) WaitUntil.dialog(m -> m.length() > 0, 20_000).findViewById(android.R.id.message)).getText().toString();
    }
}
