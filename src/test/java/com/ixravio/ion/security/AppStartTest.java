package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import testsupport.AppDriver;
import testsupport.Browser;
import testsupport.SignedIn;

/** The app starts from its manifest's Application and launcher and routes by the stored state. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Callable<?> cleanup;

    @Before
    public void setUp() {
        AppDriver.newProcess();
    }

    @Test
    public void newInstallLandsOnGettingStarted() {
        AppDriver app = AppDriver.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof IonAuthnApplication);
        assertTrue(app.current() instanceof HomeActivity);

        GettingStartedActivity screen = app.followTo(GettingStartedActivity.class, 60_000).get();
        // Started by the security life cycle of the home screen (IonAuthnHelper.startGettingStarted).
        assertEquals(GettingStartedActivity.SHOW_GETTING_STARTED, screen.getIntent().getIntExtra("REQUEST_CODE", -1));
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void storedTenantWithoutSessionRoutesToSignIn() throws Exception {
        ProvisionedTenant tenant = SignedIn.mercyGeneral();
        ProvisionedTenantStore.add(tenant);
        CertUtil.saveClientIdentifier("device-1", true, "us1");
        keepDeviceStorageOnServer(tenant.tenantId);

        AppDriver app = AppDriver.launch();
        // The badge screen first asks the sign-in service to join a sign-in the browser holds.
        app.followUntil(d -> !d.external.isEmpty(), 30_000);
        assertTrue(app.current() instanceof TenantManagementActivity);
        Intent joinAny = app.external.get(0);
        assertEquals("/api/v2/authn/login", joinAny.getData().getPath());

        // The browser holds none, so the one stored badge signs in on the tenant's sign-in page.
        app.start(Browser.open(joinAny));
        app.followUntil(d -> d.external.size() > 1, 30_000);
        assertTrue(app.current() instanceof SSOLoginActivity);
        assertEquals("/api/v2/authn/login/mercy-general", app.external.get(1).getData().getPath());
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
    }

    /**
     * What the earlier provisioning left on the server: this device's storage holding the tenant
     * (else the app's discovery at start drops the tenant, as the server knows none for the device).
     */
    private void keepDeviceStorageOnServer(String tenantId) throws Exception {
        String base = IonSecurityRequestHelper.getRegionUrl(true, "us1");
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(base + "api/v2/authn/login/" + tenantId)).build(),
                HttpResponse.BodyHandlers.ofString());
        String code = Intent.parseUri(page.headers().firstValue("Location").get(), Intent.URI_INTENT_SCHEME).getStringExtra("code");
        HttpResponse<String> session = http.send(HttpRequest.newBuilder(URI.create(base + "api/v2/authn/session/create"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"" + code + "\",\"tenant_id\":\"" + tenantId + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, session.statusCode());
        URI storage = URI.create(base + "devices/" + DeviceStorageUtil.getDeviceId() + "/items/DEVICE_STORAGE");
        assertEquals(204, http.send(HttpRequest.newBuilder(storage).PUT(HttpRequest.BodyPublishers.ofString(
                new Gson().toJson(DeviceStorageUtil.deviceStorageMap))).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        // Emptied again after the test, so the server knows no storage of this device.
        cleanup = () -> http.send(HttpRequest.newBuilder(storage).PUT(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    @After
    public void tearDown() throws Exception {
        if (cleanup != null) {
            cleanup.call();
        }
    }
}
