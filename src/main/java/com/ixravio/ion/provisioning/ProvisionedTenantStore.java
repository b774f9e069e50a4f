package com.ixravio.ion.provisioning;

import strutil.StringBuilders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.AtomicFile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.RegionUtil;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.SDCardUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.Charsets;

/**
 * This is a utility that will persist a set of known tenants to device storage.
 * 
 */
@Instrumented
public final class ProvisionedTenantStore {
   private static final String PROVISIONED_TENANT_STORE_FILENAME = "/ProvisionedTenantStore";
   private static final String TAG = ProvisionedTenantStore.class.getSimpleName();
   public static final String PROVISIONS_CHANGED_ACTION = ProvisionedTenantStore.class.getName()
            + ".PROVISIONS_CHANGED_ACTION";
   /**
    * action sent by {@link #sendDiscoveryFoundBroadcast()}
    */
   public static final String DISCOVERY_FOUND_ACTION = ProvisionedTenantStore.class.getName()
            + ".DISCOVERY_FOUND_ACTION";

   /**
    * Set to TRUE whenever sendProvisionChangedBroadcast is invoked, so that the sender can recognize
    * the provisions related broadcasts that originate from itself.
    */
   public static boolean ignoreProvisionBroadcast;

   private ProvisionedTenantStore() {
   }

   /**
    * Adds the provided tenant to the list of provisioned tenants.
    * 
    * If the provided tenant already exist (matched by tenantId, idsp, adminIdsp and user), then the
    * provided tenant will replace it.
    * 
    * @param tenant
    *           the tenant to add to the list of known provisioned tenants.
    * @throws IllegalStateException
    *            if tenantId is null or empty.
    */
   public static void add(ProvisionedTenant tenant) {

      // This check runs before the lock and before any read. A null tenant throws
      // NullPointerException here instead.
      if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
         throw new IllegalStateException("tenantId can not be null!");
      }

      synchronized (ProvisionedTenantStore.class) {
         final List<ProvisionedTenant> provisionedTenants = readStoreContents();
         // A tenant without a user gets a null globalId, so only a shared tenant can be replaced.
         final String globalId = (tenant.user == null) ? null : tenant.user.globalId;
         // The lookup ignores admin idsp, so an entry that differs only in adminIdsp is replaced
         // rather than duplicated. Only the first match is removed, and the new tenant goes to the
         // end of the list.
         final ProvisionedTenant found =
                  findTenant(tenant.tenantId, tenant.idsp, tenant.adminIdsp, globalId, provisionedTenants, true);
         if (found != null) {
            provisionedTenants.remove(found);
         }

         provisionedTenants.add(tenant);
         writeStoreContents(provisionedTenants);
      }
   }

   /**
    * Filter a list of provisioned tenants to only contain those that were provisioned for the given
    * environment and region.
    *
    * @param currentRegion
    *           the environment and region to filter by
    * @param tenants
    *           the raw provisioned tenants list to filter
    * @return the filtered list
    */
   public static List<ProvisionedTenant> filterByRegion(final RegionUtil.EnvRegionItem currentRegion,
            final List<ProvisionedTenant> tenants) {
      final List<ProvisionedTenant> filteredList = new ArrayList<ProvisionedTenant>();
      for (final ProvisionedTenant tenant : tenants) {
         // Null entries are skipped. A non-null tenant with a null regionId throws
         // NullPointerException.
         if ((tenant != null) && (tenant.prod == currentRegion.environment)
                  && tenant.regionId.equalsIgnoreCase(currentRegion.regionId)) {
            filteredList.add(tenant);
         }
      }
      return filteredList;
   }

   /**
    * Filter a given list of provisioned tenants to only contain those that
    * match the given value of prod and whose region has a region URL.
    */
   public static List<ProvisionedTenant> filterTenants(final List<ProvisionedTenant> tenants, final boolean prod) {
      final List<ProvisionedTenant> filteredTenants = new ArrayList<ProvisionedTenant>();
      for (final ProvisionedTenant tenant : tenants) {
         if (tenant.prod == prod) {
            // Tenants whose region has no URL are dropped.
            if (IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId) != null) {
               filteredTenants.add(tenant);
            }
         }
      }
      return filteredTenants;
   }

   /**
    * Gets all the provisions stored by ION.
    * 
    * @return all provisioned tenants.
    */
   public static List<ProvisionedTenant> getAll() {
      synchronized (ProvisionedTenantStore.class) {
         // The returned view rejects changes.
         return Collections.unmodifiableList(readStoreContents());
      }
   }

   /**
    * Gets all the provisions stored by ION for the given environment and region.
    * 
    * @param prod
    *           true for the production environment
    * @param regionId
    *           the region id to match, ignoring case
    * @return all provisioned tenants.
    */
   public static List<ProvisionedTenant> getAllFromRegion(final boolean prod, final String regionId) {
      final List<ProvisionedTenant> tenants = new ArrayList<ProvisionedTenant>();
      // Read without the class lock.
      final List<ProvisionedTenant> tenantStore = readStoreContents();
      for (final ProvisionedTenant tenant : tenantStore) {
         if ((tenant.prod == prod) && tenant.regionId.equalsIgnoreCase(regionId)) {
            tenants.add(tenant);
         }
      }
      return Collections.unmodifiableList(tenants);
   }

   private static Gson getGson() {
      final GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.serializeNulls();

      return gsonBuilder.create();
   }

   /**
    * Gets the path to the file which stores provisioned tentants.
    * 
    * @return the storage file
    */
   public static AtomicFile getStorageFile() throws IOException {
      // Nothing is created here. The directory and the file must already exist, otherwise an
      // IOException is thrown.
      SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);
      final File ixravioDir = SDCardUtil.getIxravioDirectory();
      if (!ixravioDir.exists()) {
         Logger.i(TAG, "getStorageFile: directory does not exist" + ixravioDir.getPath());
         throw new IOException("Directory does not exist");
      }

      // The file name constant starts with "/", so it is appended straight onto the directory
      // path.
      final File tenantFile = new File(ixravioDir.getAbsolutePath() + PROVISIONED_TENANT_STORE_FILENAME);
      if (!tenantFile.exists()) {
         Logger.i(TAG, "getStorageFile: tenant file does not exist" + tenantFile.getPath());
         throw new IOException("Could not make file");
      }
      return new AtomicFile(tenantFile);
   }

   public static void mergeFromRetrieve(final List<ProvisionedTenant> tenants) {
      if (tenants != null) {
         synchronized (ProvisionedTenantStore.class) {
            for (final ProvisionedTenant tenant : tenants) {
               // Throwing mid-loop leaves the tenants before this one already written.
               if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
                  throw new IllegalStateException("tenantId can not be null!");
               }
               // The store is read and written once per tenant, so each one sees the earlier
               // writes. A later entry in the list replaces an earlier matching one.
               final List<ProvisionedTenant> provisionedTenants = readStoreContents();
               final String globalId = (tenant.user == null) ? null : tenant.user.globalId;
               // Unlike add, admin idsp must match here, so an entry with a different adminIdsp is
               // kept alongside.
               final ProvisionedTenant found = ProvisionedTenantStore.findTenant(tenant.tenantId, tenant.idsp,
                        tenant.adminIdsp, globalId, provisionedTenants, false);
               if (found != null) {
                  provisionedTenants.remove(found);
               }
               provisionedTenants.add(tenant);
               writeStoreContents(provisionedTenants);
            }
         }
      }
   }

   /**
    * Persists a list of provisioned tenants to device storage. Before persisting the list, checks
    * whether any provision is left for the given environment and region and, if none is, deletes
    * the corresponding device identifier from the device.
    *
    * @param tenants
    *           the list of provisioned tenants to persist
    * @param prod
    *           true if the region provision change was for production environment
    * @param regionId - the region id for which the provision changes are being persisted.
    */
   private static void persistStoreAndRemoveDeviceIdentifier(
            final List<ProvisionedTenant> tenants, final boolean prod, final String regionId) {
      // With a null list or regionId, the identifier check is skipped but the list is still
      // persisted.
      if (tenants != null && regionId != null) {
         boolean regionStillProvisioned = false;
         for (final ProvisionedTenant tenant : tenants) {
            if (tenant.prod == prod) {
               // Region ids are compared case-sensitively here, unlike in filterByRegion.
               if (tenant.regionId.equals(regionId)) {
                  regionStillProvisioned = true;
                  break;
               }
            }
         }
         if (!regionStillProvisioned) {
            // The identifier is deleted before the shrunk list is persisted.
            CertUtil.deleteDeviceIdentifier(prod, regionId);
         }
      }
      persistStoreContentsToCache(tenants);
   }

   /**
    * call deviceStorageUtil to persist the tenant store to the proper device storage
    * @param tenants 
    * 				List of provisioned tenant objects to be persisted 
    */
   private static void persistStoreContentsToCache(final List<ProvisionedTenant> tenants) {
      Logger.d(TAG, "persist tenant store to service");
      final DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
      deviceStorageUtil.setKeyValue("PROVISIONED_TENANT_STORE_KEY", tenants);
   }

   /**
    * Determines if two provision lists are "equal"
    * 
    * @param left
    *           one of the list to compare, the order of the elements do not matter
    * @param right
    *           the other of the list to compare, the order of the elements do not matter
    * @return true if the two lists are equal
    */
   public static boolean provisionListEqual(final List<ProvisionedTenant> left, final List<ProvisionedTenant> right) {
      // equality must be element vs element and order independent
      if (left == null) {
         // A null list counts as equal to an empty one.
         return (right == null || right.isEmpty());
      } else if (right == null) {
         return left.isEmpty();
      } else {
         // Equality comes from ProvisionedTenant.equals. Equal sizes plus containsAll still do not
         // count duplicates: [a, a, b] and [a, b, b] compare as equal.
         return (left.size() == right.size()) && left.containsAll(right);
      }
   }

   /**
    * Gets the contents from the store
    * 
    * @return tenants that have been persisted to the store, if there is not store, a new list is
    *         returned.
    */
   @SuppressWarnings("unchecked")
   public static List<ProvisionedTenant> readStoreContents() {
      Logger.d(TAG, "loading tenant store from device service");
      final DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
      // The anonymous TypeToken subclass keeps the generic element type, so the stored value comes
      // back as a List of ProvisionedTenant.
      final Type type = new TypeToken<List<ProvisionedTenant>>() {}.getType();
      final List<ProvisionedTenant> tenantStore =
               deviceStorageUtil.getKeyValue("PROVISIONED_TENANT_STORE_KEY", type);

      // Never returns null. Callers get an empty list when nothing is stored.
      if (tenantStore == null) {
         return new ArrayList<ProvisionedTenant>();
      } else {
         return tenantStore;
      }
   }

   @SuppressWarnings("unchecked")
   public static List<ProvisionedTenant> readStoreContentsFromDeviceStorage(final DeviceStorageMap
         deviceList){
      Logger.d(TAG, "loading tenant store from device service");
      final DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
      final Type type = new TypeToken<List<ProvisionedTenant>>() {}.getType();
      final List<ProvisionedTenant> tenantStore = deviceStorageUtil.getKeyValueFromDeviceMap(
            "PROVISIONED_TENANT_STORE_KEY", type, deviceList);

      if (tenantStore == null) {
         return new ArrayList<ProvisionedTenant>();
      } else {
         return tenantStore;
      }
   }

   /**
    * Retrieves provision data from the shared file on SD card, if such a file exists.
    * 
    * @return all provisioned tenants read from the file, or null if they could not be read
    */
   private static List<ProvisionedTenant> readStoreContentsFromDisk() {
      Logger.d(TAG, "loading tenant store from disk");
      List<ProvisionedTenant> tenantStore = null;
      // Returns null when the directory or file is missing or the read fails. Only a read failure
      // is also reported as an event.
      try {
         final AtomicFile file = getStorageFile();
         String read;
         try {
            read = new String(file.readFully(), Charsets.UTF_8);
         } catch (IOException ioe) {
            Logger.e(TAG, "Failed to load provisioned tenant store due to permissions", ioe);
            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_READ_PROVISIONS_ERROR", "SECURITY",
                     new HashMap<>(StringBuilders.singletonError(String.valueOf(ioe.getMessage()))));
            return tenantStore;
         }
         final Type type = new TypeToken<List<ProvisionedTenant>>() {}.getType();
         final Gson gson = getGson();
         tenantStore = GsonInstrumentation.fromJson(gson, read, type);
      } catch (IOException ioException) {
         Logger.e(TAG, "Failed to load provisioned tenant store", ioException);
      } catch (JsonParseException jsonException) {
         Logger.e(TAG, "Failed to parse provisioned tenant store", jsonException);
      }

      return tenantStore;
   }

   /**
    * Finds the provisioned tenant in the given list of known provisioned tenants.
    * 
    * @param tenantId
    *           the tenantId to query.
    * @param idsp
    *           the idsp to query
    * @param globalId
    *           the user's global ID.
    * @param adminIdsp
    *           the administrative IDSP associated to the {@code tenantId}
    * @param provisionedTenants
    *           provision list to use in the search
    * @param ignoreAdminIdsp
    *           true to skip the final admin IDSP match
    * @return the tenant, if found, null if not.
    */
   public static ProvisionedTenant findTenant(final String tenantId, final String idsp, final String adminIdsp, final String globalId,
            final List<ProvisionedTenant> provisionedTenants, final boolean ignoreAdminIdsp) {
      // Matches on tenantId first, then idsp, then admin idsp, then user, and returns the first
      // hit in list order. A null tenantId never matches, and a null list throws
      // NullPointerException.
      if (tenantId == null) {
         return null;
      } else {
         for (final ProvisionedTenant tenant : provisionedTenants) {
            if (tenantId.equals(tenant.tenantId)) {
               // With no idsp given, only tenants whose idsp is empty or equals their own tenantId
               // can match.
               if (NullCheckUtils.isNullOrEmpty(idsp)) {
                  // If null idsp is passed, then the
                  // find should only be on tenant id
                  if (!NullCheckUtils.isNullOrEmpty(tenant.idsp) && !tenant.idsp.equals(tenantId)) {
                     // but the idsp on the provisioned tenant isn't null AND
                     // not equal to the tenant id.
                     continue;
                  }
               } else {
                  if (!NullCheckUtils.isNullOrEmpty(tenant.idsp)) {
                     // Match idsp if it is defined in the provisioned tenant
                     if (!idsp.equals(tenant.idsp)) {
                        continue;
                     }
                  } else {
                     // tenant.idsp was empty: match only if the idsp passed
                     // is equal to tenantId and the admin idsp matches
                     if (!idsp.equals(tenant.tenantId)) {
                        continue;
                     }
                     if (!NullCheckUtils.isNullOrEmpty(adminIdsp)) {
                        if (!adminIdsp.equals(tenant.adminIdsp)) {
                           continue;
                        }
                     } else if (!NullCheckUtils.isNullOrEmpty(tenant.adminIdsp)) {
                        continue;
                     }
                  }
               }
               // Unless ignored, the admin idsp must match the one in the provisioned tenant.
               if (!ignoreAdminIdsp) {
                  if (!NullCheckUtils.isNullOrEmpty(adminIdsp)) {
                     if (!adminIdsp.equals(tenant.adminIdsp)) {
                        continue;
                     }
                  } else if (!NullCheckUtils.isNullOrEmpty(tenant.adminIdsp)) {
                     continue;
                  }
               }

               // An empty globalId can only match a shared tenant. A non-empty globalId never
               // matches a shared tenant, because that tenant has no user or a different globalId.
               if (NullCheckUtils.isNullOrEmpty(globalId)) {
                  if (tenant.isSharedTenant()) {
                     return tenant;
                  }
               } else if ((tenant.user != null) && globalId.equals(tenant.user.globalId)) {
                  return tenant;
               }
            }
         }
      }
      return null;
   }

   /**
    * Finds the provisioned tenant based on the tenantId and globalId of a user's known provisioned
    * tenants.
    * 
    * @param tenantId
    *           the tenantId to query
    * @param globalId
    *           the user's global ID
    * @param idsp
    *           the user's chosen IDSP
    * @param adminIdsp
    *           the administrative IDSP associated to the {@code tenantId}
    * @return the tenant, if found, null if not.
    */
   public static ProvisionedTenant findTenant(final String tenantId, final String idsp, final String adminIdsp, final String globalId,
            final boolean ignoreAdminIdsp) {
      return ProvisionedTenantStore.findTenant(tenantId, idsp, adminIdsp, globalId, getAll(), ignoreAdminIdsp);
   }

   /**
    * Updates a stored tenant with the data of an authentication response.
    *
    * @param tenantId
    *           the tenantId of the tenant to update
    * @param idsp
    *           the idsp of the tenant to update
    * @param adminIdsp
    *           the administrative IDSP associated to the {@code tenantId}
    * @param sharedTenant
    *           true to update the shared tenant, false to update the user's tenant
    * @param authnResponse
    *           the authentication response holding the new data
    */
   public static void update(final String tenantId, final String idsp, final String adminIdsp,
            final boolean sharedTenant, final AuthnResponse authnResponse) throws IOException {
      update(tenantId, idsp, adminIdsp, sharedTenant, authnResponse, null);
   }

   /**
    * Updates a stored tenant with the data of an authentication response.
    *
    * @param activity
    *           activity used to format the user's full name; the current ION activity is used if null
    */
   public static void update(final String tenantId, final String idsp, final String adminIdsp,
            final boolean sharedTenant, final AuthnResponse authnResponse, Activity activity) throws IOException {
      Logger.d(TAG, "update tenant = " + tenantId + " idsp = " + idsp + ", auth = " + authnResponse);
      // The findTenant and add calls below take this same monitor again. Java monitors are
      // reentrant, so this does not deadlock.
      synchronized (ProvisionedTenantStore.class) {
         if (!sharedTenant) {
            final ProvisionedTenant found =
                     findTenant(tenantId, idsp, adminIdsp, authnResponse.getUser().getGlobalId(), false);
            if (found != null) {
               Logger.d(TAG, "updating: " + found);
               // A new tenant is built instead of editing found. Identity fields come from found,
               // while names, description and color come from the response when it has them.
               final ProvisionedTenant updated = new ProvisionedTenant();
               updated.tenantDisplay = found.tenantDisplay;
               updated.tenantId = found.tenantId;
               updated.tenantLocation = found.tenantLocation;
               updated.tenantDomain = found.tenantDomain;
               updated.regionId = found.regionId;
               updated.prod = found.prod;
               updated.idsp = found.idsp;
               updated.idspDescription = found.idspDescription;
               updated.adminIdsp = found.adminIdsp;
               if (authnResponse.getIdspDescription() != null) {
                  updated.idspDescription = authnResponse.getIdspDescription();
               }
               updated.tenantColor = found.tenantColor;
               if (authnResponse.getBadgeColor() != null) {
                  // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                  updated.tenantColor = Color.parseColor(authnResponse.getBadgeColor());
               }
               final ProvisionedTenant.ProvisionedTenantUser user = new ProvisionedTenant.ProvisionedTenantUser();
               updated.user = user;
               // globalId is kept from the stored user so that add still matches the same entry.
               user.globalId = found.user.globalId;
               user.username = authnResponse.getUser().getUsername();
               user.firstName = authnResponse.getUser().getFirstName();
               user.lastName = authnResponse.getUser().getLastName();
               if (activity == null) {
                  activity = IonActivity.getCurrentIONBaseActivity();
               }
               if (activity != null) {
                  // The name is formatted with last name first. Without any activity the fallback
                  // gives "Last, First".
                  user.fullName = String.format(activity.getString(R.string.full_name),
                           authnResponse.getUser().getLastName(), authnResponse.getUser().getFirstName());
               } else {
                  user.fullName = authnResponse.getUser().getLastName() + ", "
                           + authnResponse.getUser().getFirstName();
               }
               // The store is written only when the rebuilt tenant differs from the stored one.
               if (!found.equals(updated)) {
                  add(updated);
               }
            } else {
               Logger.d(TAG, "no user tenant found to update");
            }
         } else {
            // A null globalId makes the lookup match only the shared tenant.
            final ProvisionedTenant found = findTenant(tenantId, idsp, adminIdsp, null, false);
            if (found != null) {
               Logger.d(TAG, "updating: " + found);
               boolean changed = false;
               final String badgeColor = authnResponse.getBadgeColor();
               if (badgeColor != null && Color.parseColor(authnResponse.getBadgeColor()) != found.tenantColor) {
                  // The found object is edited in place and then re-added through add, which
                  // replaces the stored entry.
                  found.tenantColor = Color.parseColor(authnResponse.getBadgeColor());
                  changed = true;
               }
               if (authnResponse.getIdspDescription() != null
                        && !authnResponse.getIdspDescription().equals(found.idspDescription)) {
                  found.idspDescription = authnResponse.getIdspDescription();
                  changed = true;
               }
               if (changed) {
                  add(found);
               }
            } else {
               Logger.d(TAG, "no shared tenant found to update");
            }
         }
      }
   }

   /**
    * Removes provisioned tenants based on the provided tenant id & global id
    *
    * @param tenant
    *           to be removed from the store
    */
   public static void remove(final ProvisionedTenant tenant) {
      synchronized (ProvisionedTenantStore.class) {
         // A null tenant returns here, so no broadcast is sent.
         if (tenant == null) {
            return;
         }
         List<ProvisionedTenant> provisionedTenants = readStoreContents();
         final String globalId = (tenant.user == null) ? null : tenant.user.globalId;
         // The match requires admin idsp. When nothing matches, the unchanged list is still
         // persisted.
         ProvisionedTenant found =
                  ProvisionedTenantStore.findTenant(tenant.tenantId, tenant.idsp, tenant.adminIdsp, globalId, provisionedTenants, false);
         if (found != null) {
            provisionedTenants.remove(found);
         }
         persistStoreAndRemoveDeviceIdentifier(provisionedTenants, tenant.prod, tenant.regionId);
      }
      // The broadcast is sent outside the lock, even when nothing was removed.
      sendProvisionChangedBroadcast(tenant.prod, tenant.regionId);
   }

   /**
    * Removes all tenants from the store
    */
   public static void removeAll() {
      synchronized (ProvisionedTenantStore.class) {
         final List<ProvisionedTenant> provisionedTenants = new ArrayList<ProvisionedTenant>();
         writeStoreContents(provisionedTenants);
         // Clears every device identifier, not only those of stored regions. No broadcast is sent.
         CertUtil.deleteAllDeviceIdentifiersFromDevice();
      }
   }

   /**
    * Replaces all the provisions stored by ION for the given environment and region with the new
    * set
    *
    * @param newProv
    *           the new set of provisions
    * @param envRegItem
    *           the environment and region
    */
   public static void replaceForRegion(final RegionUtil.EnvRegionItem envRegItem, final List<ProvisionedTenant> newProv) {
      synchronized (ProvisionedTenantStore.class) {
         final List<ProvisionedTenant> tenants = getAll();
         final List<ProvisionedTenant> tempTenants = new ArrayList<ProvisionedTenant>();
         for (final ProvisionedTenant tenant : tenants) {
            // Keeps every tenant of another environment or region, with a case-sensitive region
            // match. A null newProv clears the region.
            if ((tenant.prod != envRegItem.environment) || !tenant.regionId.equals(envRegItem.regionId)) {
               tempTenants.add(tenant);
            }
         }
         if (newProv != null) {
            tempTenants.addAll(newProv);
         }
         // Unlike remove, this does not delete device identifiers or send a broadcast.
         writeStoreContents(tempTenants);
      }
   }

   /**
    * Sends generic discovery found broadcast intent
    */
   public static void sendDiscoveryFoundBroadcast() {
      // Goes through LocalBroadcastManager, so only receivers in this process get it.
      LocalBroadcastManager.getInstance(IonApplication.getInstance()).sendBroadcast(new Intent(DISCOVERY_FOUND_ACTION));
   }

   public static void sendProvisionChangedBroadcast(final boolean prod, final String regionId) {
      // The flag is set before sending so receivers can tell this broadcast came from here. It is
      // never reset in this class.
      ignoreProvisionBroadcast = true;
      final Intent intent = new Intent(PROVISIONS_CHANGED_ACTION);
      intent.putExtra("REGION_EXTRA", regionId);
      intent.putExtra("ENVIRONMENT_EXTRA", prod);
      // Sent through the application context rather than LocalBroadcastManager. Region and
      // environment are passed as extras.
      IonApplication.getInstance().sendBroadcast(intent);
   }

   /**
    * Check for removable storage badges and stage data for migration if < OS 11.0
    */
   public static synchronized void stageProvisionMigration(final DeviceStorageMap deviceStorageMap) {
      if (DeviceStorageUtil.isBeforeR()) {
         // A null result, from a missing file or a failed read, leaves the map untouched. An empty
         // list is still staged and reported with size "0".
         final List<ProvisionedTenant> fileStore = readStoreContentsFromDisk(); //valid for OS < 11.0 only
         if (fileStore != null) {
            final DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
            deviceStorageUtil.setKeyValueIntoDeviceMap("PROVISIONED_TENANT_STORE_KEY", fileStore, deviceStorageMap);
            Logger.d(TAG, "During migration check, shared badge data exists, only happens for Android OS<11.0. " +
                     "Pending V2 discovery, this potential migration found badges of size " + fileStore.size());
            final String size = String.valueOf(fileStore.size());
            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_SHARED_PROVISIONS_FOUND", "SECURITY",
                     new HashMap<>(StringBuilders.singletonProvisions(size)));
         }
      }
   }

   /**
    * Persist the list of known provisioned tenants to device storage.
    *
    * This method does not check if any keys associated with old/removed provision entries
    * need to be removed from the device. Consider persistStoreAndRemoveDeviceIdentifier
    * instead as it acts as a wrapper for this function and handles deletion of invalid keys of old provisions.
    *
    * @param tenants
    *           tenants to persist.
    */
   private static void writeStoreContents(final List<ProvisionedTenant> tenants) {
      // Only writes the list. Device identifiers are not touched.
      persistStoreContentsToCache(tenants);
   }
}
