/*
 * Checks that storing an authn response writes an encrypted session.store in the app's files
 * directory, that the response, tenant and flags come back from that file once the in-memory
 * SessionStore is emptied, and that IonSessionUtils.clear deletes the file. The tenant is added to
 * ProvisionedTenantStore and set as current before the response is stored, and after the reload
 * the test expects an equal tenant back.
 */
package com.ixravio.ion.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

	/**
	 * The csrfToken value is distinctive so the raw file can be searched for it, and the features
	 * map supplies the flag checked after the reload.
	 */
	private static final String REPLY = "{\"tenant\":\"t1\",\"status\":\"unlocked\",\"sessionId\":\"s-1\","
		+ "\"csrfToken\":\"csrf-secret-token\",\"unlockRestrictionMode\":\"enabled\","
		+ "\"capabilities\":{\"security/screen_capture\":true},\"features\":{\"media/upload_high_quality\":true},"
		+ "\"user\":{\"username\":\"jdoe\",\"firstName\":\"Jane\",\"lastName\":\"Doe\",\"openId\":\"g1\",\"idsp\":\"idsp-t1\"}}";

	@Test
	public void encryptsToSessionStoreAndReloads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ProvisionedTenant tenant = new ProvisionedTenant();
		tenant.tenantId = "t1";
		tenant.regionId = "us1";
		tenant.idsp = "idsp-t1";
		tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
		tenant.user.globalId = "g1";
		ProvisionedTenantStore.add(tenant);
		IonAuthnSessionUtils.setTenant(tenant);

		IonAuthnSessionUtils.setAuthnResponse(app, new Gson().fromJson(REPLY, SSOAuthnResponse.class).toAuthnResponse());
		// A short session timeout turns a duration-limited unlock into a disabled one.
		IonAuthnSessionUtils.setShouldShowUnlockMode("durationLimited", 10);

		File store = new File(app.getFilesDir(), "session.store");
		assertTrue(store.exists());
		// ISO-8859-1 maps each byte to one char, so any encrypted bytes decode without error; the
		// token not appearing shows the file is not plain text.
		assertFalse(new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1).contains("csrf-secret-token"));

		// Only the in-memory values are cleared, so getAuthnResponse returns null and the reload
		// has to read session.store.
		SessionStore.getInstance().clearSession();
		assertNull(IonAuthnSessionUtils.getAuthnResponse());
		assertTrue(IonAuthnSessionUtils.reloadAuthnResponse(app, false));

		AuthnResponse reloaded = IonAuthnSessionUtils.getAuthnResponse();
		assertEquals("csrf-secret-token", reloaded.getCsrfToken());
		assertEquals("g1", reloaded.getUser().getGlobalId());
		assertEquals(AuthnResponse.UnlockType.disabled, reloaded.getUnlockRestrictionMode());
		assertFalse(IonAuthnSessionUtils.shouldShowSSOUnlock());
		// The flag comes from the reply's features map, so it passing shows the map survived the
		// file round trip.
		assertTrue(IonAuthnSessionUtils.isFeatureEnabled("media/upload_high_quality"));
		assertEquals(tenant, IonAuthnSessionUtils.getTenant());

		IonSessionUtils.clear(app);
		assertFalse(store.exists());
	}
}
