package com.ixravio.ion.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.util.PreferenceHelperImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.UUID;

import testsupport.AppDriver;
import testsupport.Browser;
import testsupport.WaitUntil;

/**
 * Drives the sign-in screens the way a user and the browser would: finds the screen the app started,
 * opens it, follows the sign-in page back into the app.
 */
final class SignInFlow {

    private SignInFlow() {
    }

    /** A fresh device: its own id at the server, no cached device map, first screen of the process. */
    static void newDevice() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "it7-" + UUID.randomUUID());
        Field id = DeviceStorageUtil.class.getDeclaredField("androidId");
        id.setAccessible(true);
        id.set(null, null);
        DeviceStorageUtil.deviceStorageMap = null;
        IonActivity.isFirstActivityAccessSet = false;
        IonAuthnHelper.attemptAutoLogin = true;
        AccessCodeActivity.prod = true;
        AccessCodeActivity.setLoggedInOnResume = false;
        VersionChecker.setPreferences(new PreferenceHelperImpl(RuntimeEnvironment.getApplication()));
        IonAuthnApplication.getInstance().getAuthenticationManager().setCurrentlyCheckingSecurity(false);
        IonCommonResponseHandler.clearUnauthorizedState();
    }

    /** The page the app asked a Custom Tab to show. */
    static Intent page() {
        return AppDriver.started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString() != null
                && i.getDataString().startsWith("http"));
    }

    /**
     * Follows the sign-in page that the resumed screen opened and brings the page's answer back to it,
     * as the browser does (the screen is paused behind the tab, gets the new intent, resumes).
     */
    static <T extends Activity> ActivityController<T> returnFromPage(ActivityController<T> screen) {
        Intent back = Browser.open(page());
        screen.pause().stop();
        screen.newIntent(back);
        return screen.restart().resume();
    }

    /** Hands the result of a finished screen to the screen that started it for a result. */
    static void deliverResult(ActivityController<? extends Activity> caller, Intent started,
                              ActivityController<? extends Activity> finished) {
        WaitUntil.until(() -> finished.get().isFinishing(), 20_000);
        shadowOf(caller.get()).receiveResult(started, shadowOf(finished.get()).getResultCode(),
                shadowOf(finished.get()).getResultIntent());
    }

    /** Signs in on the sign-in screen the caller started for a result and hands the result back to it. */
    static ActivityController<SSOLoginActivity> signInFor(ActivityController<? extends Activity> caller) {
        Intent loginIntent = AppDriver.started(SSOLoginActivity.class);
        ActivityController<SSOLoginActivity> login = Robolectric.buildActivity(SSOLoginActivity.class, loginIntent).setup();
        returnFromPage(login);
        deliverResult(caller, loginIntent, login);
        return login;
    }

    /** Types an access code on the access code screen and submits it. */
    static void submitCode(ActivityController<AccessCodeActivity> accessCode, String code) {
        ((EditText) accessCode.get().findViewById(R.id.editTextAccessCode)).setText(code);
        accessCode.get().findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * Provisions the device with an access code on the access code screen (opened as the badge
     * screen's "add location" does) and signs its user in. Returns when the tenant is stored.
     */
    static void provision(String code) {
        com.ixravio.ion.session.IonAuthnSessionUtils.setProvisioningWorkflow(
                new com.ixravio.ion.provisioning.ProvisioningWorkflowStatus());
        ActivityController<AccessCodeActivity> accessCode = Robolectric.buildActivity(AccessCodeActivity.class).setup();
        submitCode(accessCode, code);
        signInFor(accessCode);
        WaitUntil.until(() -> !ProvisionedTenantStore.getAll().isEmpty(), 20_000);
        // Done when the screen closes, or when the signed-in user is asked to create a PIN.
        WaitUntil.until(() -> accessCode.get().isFinishing()
                || IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN, 20_000);
    }

    /** Provisions the device with the access code and opens the home screen of its signed-in user. */
    static ActivityController<HomeActivity> signedIn(String code) {
        provision(code);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        WaitUntil.until(() -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN
                && !home.get().getDialogs().isProgressDialogShowing(), 20_000);
        return home;
    }
}
