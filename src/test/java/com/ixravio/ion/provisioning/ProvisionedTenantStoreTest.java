/*
 * Exercises ProvisionedTenantStore against the device storage that DeviceStorageUtil keeps.
 * Tenants and per-region device identifiers are written, the in-memory map is dropped and reread
 * from the local file, and lookups, region filters and removal are checked on what was read back.
 */
package com.ixravio.ion.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProvisionedTenantStoreTest {

   /**
    * Builds a production tenant whose display name and idsp come from the id, e.g. "t1" gives "t1
    * clinic" and "idsp-t1"; the tenant built with a null globalId is the one checked as shared
    * below.
    */
   private static ProvisionedTenant tenant(String tenantId, String regionId, String globalId) {
      ProvisionedTenant t = new ProvisionedTenant();
      t.tenantId = tenantId;
      t.tenantDisplay = tenantId + " clinic";
      t.regionId = regionId;
      t.prod = true;
      t.idsp = "idsp-" + tenantId;
      t.user = new ProvisionedTenant.ProvisionedTenantUser();
      t.user.globalId = globalId;
      return t;
   }

   /** Drops the in-memory device map and reads it back from the device storage file. */
   private static void reload() {
      // Clearing the static map first makes the assertions read what was written to the file, not
      // what stayed in memory.
      DeviceStorageUtil.deviceStorageMap = null;
      DeviceStorageUtil.getInstance().initializeDeviceStorageMapFromLocal();
   }

   @Test
   public void addFindFilterRemoveSurviveReload() {
      ProvisionedTenant personal = tenant("t1", "us1", "g1");
      ProvisionedTenant shared = tenant("t1", "us1", null);
      ProvisionedTenant other = tenant("t2", "eu1", "g2");
      ProvisionedTenantStore.add(personal);
      ProvisionedTenantStore.add(shared);
      ProvisionedTenantStore.add(other);
      // Same tenant, region and globalId as personal: four adds leave three tenants, so this one
      // replaces personal and its display name wins.
      ProvisionedTenant renamed = tenant("t1", "us1", "g1");
      renamed.tenantDisplay = "Renamed";
      ProvisionedTenantStore.add(renamed);
      CertUtil.saveClientIdentifier("dev-us", true, "us1");
      CertUtil.saveClientIdentifier("dev-eu", true, "eu1");
      reload();

      assertEquals(3, ProvisionedTenantStore.getAll().size());
      assertEquals("Renamed", ProvisionedTenantStore.findTenant("t1", "idsp-t1", null, "g1", false).tenantDisplay);
      ProvisionedTenant foundShared = ProvisionedTenantStore.findTenant("t1", "idsp-t1", null, null, false);
      assertTrue(foundShared.isSharedTenant());
      // An unknown globalId finds nothing, even though a shared tenant with the same id and idsp
      // exists.
      assertNull(ProvisionedTenantStore.findTenant("t1", "idsp-t1", null, "g9", false));
      // "US1" still matches the tenants stored with "us1"; comparing sets makes the order of the
      // returned list irrelevant.
      assertEquals(new HashSet<>(Arrays.asList(renamed, shared)),
               new HashSet<>(ProvisionedTenantStore.getAllFromRegion(true, "US1")));
      // Every tenant here is prod, so asking for non-prod yields an empty list.
      assertTrue(ProvisionedTenantStore.getAllFromRegion(false, "us1").isEmpty());

      // Removing the last tenant of a region drops that region's device identifier only.
      ProvisionedTenantStore.remove(other);
      reload();
      assertNull(ProvisionedTenantStore.findTenant("t2", "idsp-t2", null, "g2", false));
      assertEquals(2, ProvisionedTenantStore.getAll().size());
      // The anonymous TypeToken subclass keeps the generic Map<String, String> type so Gson can
      // read the stored identifiers.
      Map<String, String> ids = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
               new TypeToken<Map<String, String>>() {}.getType());
      assertEquals("dev-us", ids.get("PROD_us1"));
      assertFalse(ids.containsKey("PROD_eu1"));
   }
}
