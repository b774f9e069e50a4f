package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.Predicate;

import testsupport.SignInPage;
import testsupport.WaitUntil;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningScreensTest {

    static Intent started(Predicate<Intent> match) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        WaitUntil.until(() -> {
            Intent i;
            while ((i = app.getNextStartedActivity()) != null) {
                System.out.println("STARTED " + i + " extras=" + i.getExtras());
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 20_000);
        return found[0];
    }

    static Intent started(Class<? extends Activity> cls) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    static Intent page() {
        return started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString() != null && i.getDataString().startsWith("http"));
    }

    @Test
    public void provisionsWithAccessCode() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent gsIntent = started(GettingStartedActivity.class);
        ActivityController<GettingStartedActivity> gs = Robolectric.buildActivity(GettingStartedActivity.class, gsIntent).setup();
        gs.get().findViewById(R.id.getting_started_button_enter).performClick();
        Intent acIntent = started(AccessCodeActivity.class);
        ActivityController<AccessCodeActivity> ac = Robolectric.buildActivity(AccessCodeActivity.class, acIntent).setup();
        ((EditText) ac.get().findViewById(R.id.editTextAccessCode)).setText("us1-MERCY1");
        ac.get().findViewById(R.id.btnSubmit).performClick();
        Intent loginIntent = started(SSOLoginActivity.class);
        ActivityController<SSOLoginActivity> login = Robolectric.buildActivity(SSOLoginActivity.class, loginIntent).setup();
        Intent view = page();
        System.out.println("PAGE " + view.getDataString());
        Intent back = SignInPage.follow(view);
        System.out.println("BACK " + back);
        login.newIntent(back);
        WaitUntil.until(() -> login.get().isFinishing(), 20_000);
        System.out.println("LOGIN RESULT " + shadowOf(login.get()).getResultCode() + " " + shadowOf(login.get()).getResultIntent());
        shadowOf(ac.get()).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        WaitUntil.until(() -> !com.ixravio.ion.provisioning.ProvisionedTenantStore.getAll().isEmpty(), 20_000);
        System.out.println("TENANTS " + com.ixravio.ion.provisioning.ProvisionedTenantStore.getAll());
        WaitUntil.until(() -> ac.get().isFinishing(), 20_000);
    }
}
