package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.util.CertUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppDriver;
import testsupport.Browser;

/** J1: the app starts from its manifest's Application and launcher and routes by the stored state. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Static state of an earlier test's process start.
        IonActivity.isFirstActivityAccessSet = false;
        DeviceStorageUtil.deviceStorageMap = null;
        DeviceStorageUtil.initializationNeeded = false;
        com.ixravio.ion.log.Logger.setLogADB(true); org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @org.junit.Ignore @Test
    public void newInstallLandsOnGettingStarted() {
        AppDriver app = AppDriver.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof IonAuthnApplication);
        assertTrue(app.current() instanceof HomeActivity);

        GettingStartedActivity screen = app.followTo(GettingStartedActivity.class, 60_000);
        // Started by the security life cycle of the home screen (IonAuthnHelper.startGettingStarted).
        assertEquals(GettingStartedActivity.SHOW_GETTING_STARTED, screen.getIntent().getIntExtra("REQUEST_CODE", -1));
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void storedTenantWithoutSessionRoutesToSignIn() {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "mercy-general";
        tenant.tenantDisplay = "Mercy General";
        tenant.regionId = "us1";
        tenant.prod = true;
        tenant.idsp = "mercy-staff";
        ProvisionedTenantStore.add(tenant);
        CertUtil.saveClientIdentifier("device-1", true, "us1");

        AppDriver app = AppDriver.launch();
        // The badge screen first asks the sign-in service to join a sign-in the browser holds.
        app.followUntil(d -> !d.external.isEmpty(), 30_000);
        assertTrue(app.current() instanceof TenantManagementActivity);
        Intent joinAny = app.external.get(0);
        assertEquals("/api/v2/authn/login", joinAny.getData().getPath());

        // The browser holds none, so the one stored badge signs in on the tenant's sign-in page.
        app.start(new Browser().open(joinAny));
        app.followUntil(d -> d.external.size() > 1, 30_000);
        assertTrue(app.current() instanceof SSOLoginActivity);
        assertEquals("/api/v2/authn/login/mercy-general", app.external.get(1).getData().getPath());
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
    }
}
