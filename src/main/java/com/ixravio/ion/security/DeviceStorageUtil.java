package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.Charsets;

/**
 * Managing logic for the local copies of the kados device storage service
 */
public class DeviceStorageUtil {

    //kados route and key constants
    private static final String DEVICE_STORAGE_PATH = "/devices";
    private static final String ITEMS_PATH = "items";
    private static final String KADOS_DEVICE_ID = "kados_device_id";
    private static final String DEVICE_MAP_KEY = "DEVICE_STORAGE";
    public static final String REGION_EXTRA = "REGION_EXTRA";
    public static final String ENVIRONMENT_EXTRA = "ENVIRONMENT_EXTRA";

    /**
     * Listener for device storage discovery and retrieval completion
     */
    public interface DeviceStorageListener {
        /**
         * On completion of the operation
         * @param success the outcome of the operation
         */
        void onComplete(boolean success);

        /**
         * Invoked instead of {@link #onComplete(boolean)} when the requested operation is already running.
         */
        void alreadyInProgress();
    }

    /**
     * Converts the json response from retrieval in to a map of device keyvalues
     */
    @Instrumented
    public static class RetrieveMapJsonRequest extends IonJsonRequest<DeviceStorageMap> {

        /**
         * When true, the listener receives non-404 errors directly, followed by onRequestFinished.
         */
        private final boolean handleErrors;

        /**
         * Converts the byte array from the response body, in to a map of device key values
         * assuming the document is in correct device map json.
         *
         * @param response the response
         * @return the device map
         */
        @Override
        public DeviceStorageMap parseResponseBody(final NetworkResponse response) {
            try {
                // The anonymous subclass captures the generic type, which a plain class literal
                // would lose.
                Type type = new TypeToken<LinkedTreeMap<String, String>>() {
                }.getType();
                // The charset comes from the Content-Type header; UTF-8 is used when none is
                // given. An unknown charset name raises UnsupportedEncodingException.
                LinkedTreeMap<String, String> tenantMap = GsonInstrumentation.fromJson(new Gson(), new InputStreamReader(
                                new ByteArrayInputStream(response.data),
                                HttpHeaderParser.parseCharset(response.headers, "UTF-8")),
                        type);
                DeviceStorageMap responseMap = new DeviceStorageMap();
                // Gson returns null for an empty body or a literal JSON null, so the result is an
                // empty map rather than null.
                if (tenantMap != null) {
                    responseMap.putAll(tenantMap);
                }
                return responseMap;
            } catch (JsonSyntaxException | UnsupportedEncodingException ex) {
                // Trace and report the error instead of failing the request.
                Logger.e(DeviceStorageUtil.getTag(), ex.getMessage());
                OrionEventReporterFactory.getInstance().reportException(ex,null);
                // On a parse failure the response data is null. The discovery listener treats null
                // data as a failed region.
                return null;
            }
        }


        public RetrieveMapJsonRequest(final String name,
                                      final int method,
                                      final String url,
                                      final CernResponseListener<CernResponse<DeviceStorageMap>> listener,
                                      final byte[] body,
                                      final Class<DeviceStorageMap> clazz,
                                      final Context context,
                                      final boolean handleErrors) {
            super(name, method, url, listener, body, clazz, context);
            this.handleErrors = handleErrors;
        }


        @Override
        public void deliverError(final VolleyError error) {
            // Treat kados HTTP_NOT_FOUND errors as no content
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 also calls onRequestFinished, so it releases discovery latches and
                // retrieval flags the same way a normal response does.
                cernResponseListener.onNoContent(null);
                cernResponseListener.onRequestFinished();
            } else {
                // If handling errors, the caller passed preference to handle the invocation of the onErrorResponse
                if (handleErrors) {
                    // The error is sent to the listener directly, followed by onRequestFinished,
                    // so callers passing true rely on receiving both calls.
                    cernResponseListener.onErrorResponse(error);
                    cernResponseListener.onRequestFinished();
                } else {
                    super.deliverError(error);
                }
            }
        }
    }

    /**
     * Extension of the compatible countdown latch that keeps track of how many and what results for provision
     * discovery across multiple environment/region combos
     */
    public static class DiscoveryCountDownLatch extends CountDownLatch {

        //the discovered set of provisions by region and the map of success or failure to discover
        //also a healing map of the discovered identifiers/serial numbers
        private final HashMap<RegionUtil.EnvRegionItem, List<ProvisionedTenant>> discoveredProvisions = new HashMap<>();
        private final HashMap<RegionUtil.EnvRegionItem, Boolean> discoveredRegions = new HashMap<>();
        private final HashMap<String, String> serialNumbers = new HashMap<>();

        public DiscoveryCountDownLatch(final int count) {
            super(count);
        }


        public synchronized void addDiscoveredIdentifier(final RegionUtil.EnvRegionItem regionItem, final String identifier) {
            // The key format must match the one update() builds. Only one identifier is kept per
            // environment and region, so the last write wins.
            serialNumbers.put(regionItem.environment ? "PROD_" + regionItem.regionId : "NON_PROD_" + regionItem.regionId, identifier);
        }


        /**
         * Tracks the list of provisions by the associated environment and region
         *
         * @param regionItem the environment and region
         * @param provisions the discovered provisions
         */
        public synchronized void addDiscoveredProvisionsByRegion(final RegionUtil.EnvRegionItem regionItem, final List<ProvisionedTenant> provisions) {
            if (provisions != null) {
                // Null provisions leave the region without an entry. Otherwise the stored list is
                // whatever filterByRegion keeps for that region.
                discoveredProvisions.put(regionItem, ProvisionedTenantStore.filterByRegion(regionItem, provisions))
                ;
            }
        }


        /**
         * Tracks the true/false value as to if the provisioning discovery was successful for the given region/environment
         *
         * @param regionItem the environment and region
         * @param discovered true for discovered, false for error during discovery
         */
        public synchronized void addDiscoveredRegionResult(final RegionUtil.EnvRegionItem regionItem,
                                                           final Boolean discovered) {
            // update() unboxes this value, so it must not be null.
            discoveredRegions.put(regionItem, discovered);
        }


        /**
         * the accumulated results of serial numbers of certs for the provisions by region
         *
         * @return serial numbers by env/region key
         */
        public HashMap<String, String> getDiscoveredIdentifiers() {
            // This returns the live map that the discovery callbacks fill in.
            return serialNumbers;
        }


        /**
         * the accumulated results of all potential provisions by environment and region
         *
         * @return all provisions by environment and region
         */
        public HashMap<RegionUtil.EnvRegionItem, List<ProvisionedTenant>> getDiscoveredProvisions() {
            return discoveredProvisions;
        }


        /**
         * A listing of all of the results as to if the environment and region could be interrogated for provisions
         *
         * @return false items are problematic here, true items are the one we're interested in to process through
         */
        public HashMap<RegionUtil.EnvRegionItem, Boolean> getDiscoveredRegionResults() {
            return discoveredRegions;
        }


        /**
         * Update the local store with the items from the discovery list, details can be found in
         * {@link ProvisionedTenantStore#replaceForRegion(RegionUtil.EnvRegionItem, List)} and
         * {@link CertUtil#mergeFromRetrieve(String, boolean, String)} respectively
         *
         * @return true if a cache change has occurred
         */
        public synchronized boolean update() {
            HashMap<RegionUtil.EnvRegionItem, Boolean> regions = getDiscoveredRegionResults();

            //while a V1 migration write is pending, don't process anything from here for an update
            if (doV1DeviceStorageMapWrite) {
                return false;
            }

            boolean changed = false;
            for (Map.Entry<RegionUtil.EnvRegionItem, Boolean> entry : regions.entrySet()) {
                if (entry.getValue()) {
                    RegionUtil.EnvRegionItem key = entry.getKey();
                    // This key must be built exactly as in addDiscoveredIdentifier. For example,
                    // regionId "us1" gives "PROD_us1" in prod and "NON_PROD_us1" otherwise.
                    String indexKey = key.environment ? "PROD_" + key.regionId : "NON_PROD_" + key.regionId;

                    //heal the serial numbers
                    String discoveredSerialNumber = getDiscoveredIdentifiers().get(indexKey);
                    String existingSerialNumber =  CertUtil.getIdentifiersForRegion
                            (key.environment, key.regionId).get(indexKey);

                    // Objects.equals treats two nulls as equal. A 404 stores a null identifier, so
                    // an existing serial number is merged away as null.
                    if (!Objects.equals(existingSerialNumber, discoveredSerialNumber)) {
                        CertUtil.mergeFromRetrieve(discoveredSerialNumber, key.environment, key.regionId);
                        changed = true;
                    }

                    //heal the provisions
                    List<ProvisionedTenant> discoveredList = getDiscoveredProvisions().get(key);
                    List<ProvisionedTenant> currentList = ProvisionedTenantStore.getAllFromRegion(key.environment,
                            key.regionId);
                    // A region that answered 200 with no body is recorded true but has no list in
                    // discoveredProvisions, so null is compared and passed on here.
                    if (!ProvisionedTenantStore.provisionListEqual(discoveredList, currentList)) {
                        ProvisionedTenantStore.replaceForRegion(key, discoveredList);
                        changed = true;
                    }
                }
            }

            return changed;
        }
    }


    /**
     * The map of keys/values from kados
     */
    public static DeviceStorageMap deviceStorageMap;

    /**
     * The map staged from the shared (.ixravio) files, used to drive the migration state
     */
    public static DeviceStorageMap deviceStorageMapFromShared;
    /**
     * Set when the shared .ixravio map is adopted at startup. Cleared by a successful PUT or by
     * discovery finding V2 provisions.
     */
    public static boolean doV1DeviceStorageMapWrite = false;

    private static String androidId = null;
    private static final String TAG = DeviceStorageUtil.class.getSimpleName();

    protected static volatile DeviceStorageUtil instance = null;

    /**
     * Determines if an activity or an optional dialog display should show an initialization wait message to the user
     */
    public static boolean initializationNeeded;

    /**
     * Remember that a given discovery/retrieval operation is in progress so another one does not start
     */
    private static boolean discoveryInProgress, retrievalInProgress;
    /**
     * Seconds, because the discovery wait passes these values with TimeUnit.SECONDS.
     */
    private static final int DISCOVERY_WAIT_TIME = 10;
    private static final int DISCOVERY_EXTENDED_WAIT_TIME = 60;


    /**
     * The log tag of this class
     *
     * @return the class identifier
     */
    public static String getTag() {
        return TAG;
    }


    /**
     * A corner case guard against re-entrant (before validation) retrieval
     *
     * @param retrieving true: still running, false: finished
     */
    public static void setRetrievalInProgress(boolean retrieving) {
        DeviceStorageUtil.retrievalInProgress = retrieving;
    }


    /**
     * Discover the provisions using common code
     *
     * @param doneSignal the latch
     * @param regionItem the entry to discover
     */
    public static void checkForProvisionsInRegion(final DiscoveryCountDownLatch doneSignal,
                                                  final RegionUtil.EnvRegionItem regionItem) {
        checkForDeviceStorageProvisions(doneSignal, regionItem);
    }


    /**
     * See if we have legacy certs that need migrated
     *
     * @return the wait period
     */
    private static int checkForCertificateMigration() {
        // Legacy certificates found in the device map are removed from deviceStorageMap here,
        // before discovery results are applied.
        var legacyMap = CertUtil.readLegacyEncodedCertificatesFromDeviceMap(deviceStorageMap);
        if (legacyMap != null && !legacyMap.keySet().isEmpty()) {
            //strip out the legacy certificates and allow discovery more time
            deviceStorageMap = CertUtil.removeLegacyEncodeCertificatesFromDeviceMap(deviceStorageMap);
            return DISCOVERY_EXTENDED_WAIT_TIME;
        } else {
            return DISCOVERY_WAIT_TIME;
        }
    }


    /**
     * Re-usable discovery based on a given environment/region pairing
     *
     * @param doneSignal the latch
     * @param regionItem the entry to discover
     */
    private static void checkForDeviceStorageProvisions(final DiscoveryCountDownLatch doneSignal,
                                                        final RegionUtil.EnvRegionItem regionItem) {
        CernResponseListener<CernResponse<DeviceStorageMap>> listener = new CernResponseListenerImpl<>() {


            @Override
            public void onNoContent(CernResponse<DeviceStorageMap> response) {
                Logger.i(getTag(), "Provisioned Discovery Inquiry returns a 404");
                // While a migration is pending, a 404 counts as a failed region. This stops the
                // region from being healed to empty if another region's V2 data clears the flag
                // before update runs.
                if (doV1DeviceStorageMapWrite) {
                    doneSignal.addDiscoveredRegionResult(regionItem, false);
                } else {
                    //if the discovery returns with a 404, make sure we add it as a successful destination
                    doneSignal.addDiscoveredRegionResult(regionItem, true);
                    doneSignal.addDiscoveredProvisionsByRegion(regionItem, new ArrayList<>());
                    doneSignal.addDiscoveredIdentifier(regionItem, null);
                }
            }


            @Override
            public void onResponse(CernResponse<DeviceStorageMap> response) {
                Logger.d(getTag(), "Provisioned Discovery Inquiry succeeded");
                DeviceStorageMap deviceMap = response.data;
                // Handle the response.
                if (deviceMap != null) {
                    List<ProvisionedTenant> provisions = ProvisionedTenantStore.readStoreContentsFromDeviceStorage
                            (deviceMap);
                    doneSignal.addDiscoveredRegionResult(regionItem, true);
                    doneSignal.addDiscoveredProvisionsByRegion(regionItem, provisions);
                    doneSignal.addDiscoveredIdentifier(regionItem, CertUtil.readDeviceIdentifierFromDeviceMap(regionItem.environment,
                            regionItem.regionId, deviceMap));

                    // V2 kados data was found while a V1 migration was pending, so the migration is dropped and
                    // marked as done
                    if (doV1DeviceStorageMapWrite && !provisions.isEmpty()) {
                        Logger.d(getTag(), "Potential migration preempted due to V2 kados data discovery.");
                        OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_PREEMPTED",
                                "SECURITY", null);
                        doV1DeviceStorageMapWrite = false;
                        // On pre-R devices this writes the .migrated marker, so the shared files
                        // are not staged again on later starts.
                        DeviceStorageUtil.onMigrationSucceeded();
                    }
                } else {
                    // the body could not be parsed, so the region's cached data is kept
                    doneSignal.addDiscoveredRegionResult(regionItem, false);
                }
            }


            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(getTag(), "Provisioned Discovery Inquiry failed", error);
                doneSignal.addDiscoveredRegionResult(regionItem, false);
            }


            @Override
            public void onRequestFinished() {
                // Every outcome ends here, including the 404 path in RetrieveMapJsonRequest. The
                // latch therefore counts down once per region, and a region that never finishes
                // holds the await until its timeout.
                doneSignal.countDown();
            }
        };

        Context context = IonApplication.getInstance();
        Uri uri =
                Uri.parse(IonSecurityRequestHelper.getRegionUrl(regionItem.environment, regionItem.regionId));
        // encodedPath replaces any path on the region URL with /devices, and the Android id is
        // sent as the kados_device_id query parameter.
        uri =
                uri.buildUpon().encodedPath(DEVICE_STORAGE_PATH).appendQueryParameter(KADOS_DEVICE_ID, getDeviceId())
                        .build();
        CernRequest<DeviceStorageMap> request =
                new RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET, uri.toString(), listener,
                        null, DeviceStorageMap.class, context, true);
        // Volley's response cache is bypassed so every inquiry reflects the server's current
        // state.
        request.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(request);
    }


    /**
     * Builds a regional device map from the provisions of the given environment and region and the certificate
     * serial numbers of the given map.
     *
     * @param regionMap   the kados information
     * @param environment the environment
     * @param regionId    the region
     * @return the regional device map
     */
    private DeviceStorageMap convertSharedToRegional(DeviceStorageMap regionMap,
                                                     boolean environment,
                                                     String regionId) {
        // This local map shadows the static deviceStorageMap, so building the regional map leaves
        // the static one untouched.
        DeviceStorageMap deviceStorageMap = new DeviceStorageMap();
        // Provisions come from the local store of the region. Only the serial numbers are taken
        // from regionMap.
        setKeyValueIntoDeviceMap("PROVISIONED_TENANT_STORE_KEY", ProvisionedTenantStore.getAllFromRegion(environment, regionId),
                deviceStorageMap);
        setKeyValueIntoDeviceMap("CERT_SERIAL_NUMBERS_KEY", CertUtil.getSerialNumbersForRegion(regionMap,
                environment, regionId), deviceStorageMap);
        return deviceStorageMap;
    }


    /**
     * Marks the migration as done
     */
    public static void onMigrationSucceeded() {
        markSuccessfulMigration();
    }


    /**
     * update using the full map based on values from a given Environment/Region pair
     *
     * @param regionMap   the retrieved and inquired full set
     * @param environment the environment
     * @param regionId    the region
     */
    public static void refreshRegionalCaches(DeviceStorageMap regionMap, boolean environment, String regionId) {
        updateCachesForRegionalRetrieve(regionMap, environment, regionId);
    }


    /**
     * Reads the Android id of this device once and caches it
     *
     * @return the device id
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Logger.d(TAG, "getDeviceId");
        // The id is read once and then reused for every request URL in this process.
        if (androidId == null) {
            androidId = Settings.Secure.getString(IonApplication.getInstance().getContentResolver(), Settings.Secure
                    .ANDROID_ID);
        }

        return androidId;
    }


    public static DeviceStorageUtil getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new DeviceStorageUtil();
        }

        return instance;
    }


    /**
     * Is this application on version that's older than android API level 30
     *
     * @return true if pre-Android 11.0, false if new.
     */
    public static boolean isBeforeR() {
        // Q is API level 29, so this is true for API 29 and below.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q);
    }


    /**
     * Checks whether the migration marker file is absent on an older device
     *
     * @return true: no marker file found, eligible for migration, false: migrated or not eligible
     */
    public static boolean isCandidateForMigration() {
        if (isBeforeR()) {
            final String ixravioPath =
                    SDCardUtil.getIxravioDirectory().getAbsolutePath() + "/.migrated";
            File markerFile;
            // check if device storage migration is already success, then don't migrate the certs

            markerFile = new File(ixravioPath);

            Logger.d(TAG, "Looking for .migrated file");
            // If the existence check throws SecurityException, the device is reported as not a
            // candidate.
            boolean noFileFound = false;
            try {
                noFileFound = !markerFile.exists();
            } catch (SecurityException securityException) {
                Logger.d(TAG, "Error during exist chack of.migrated file: " + securityException.getMessage());
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_READ_FILE_ERROR",
                        "SECURITY", new HashMap<>(Map.of("error", securityException.getMessage())));
            }
            return noFileFound;
        } else {
            // Devices on Android 11 and later are never migration candidates.
            return false;
        }
    }


    /**
     * is the map pre-loaded or do we still need to ensure it's good
     *
     * @return has map been initialized
     */
    public static boolean isDeviceStorageMapInitialized() {
        return (deviceStorageMap != null);
    }


    /**
     * Whether a discovery is currently running
     *
     * @return true if discovery is running
     */
    public static boolean isDiscoveryInProgress() {
        return discoveryInProgress;
    }


    /**
     * Obtain the list of supported environment/regions
     *
     * @return the list
     */
    private static RegionUtil.EnvRegionItem[] loadConfiguredRegions() {
        List<RegionUtil.EnvRegionItem> enabledRegions = RegionUtil.loadSupportedRegions();
        return enabledRegions.toArray(new RegionUtil.EnvRegionItem[enabledRegions.size()]);
    }


    /**
     * Handy log output helper
     *
     * @param map the input map
     * @return a comfortable output of a map of values
     */
    public static String logDeviceStorageMap(DeviceStorageMap map) {
        if (map == null) {
            return "EMPTY";
        }
        else {
            return map.toLogString();
        }
    }


    /**
     * Marks a successful migration by creating an empty .migrated file on the sdcard
     */
    private static void markSuccessfulMigration() {
        if (isBeforeR()) {
            String ixravioPath = SDCardUtil.getIxravioDirectory().getAbsolutePath() + "/.migrated";
            File markerFile = new File(ixravioPath);
            Logger.d(TAG, "Looking for migration file");
            if (!markerFile.exists()) {
                Logger.d(TAG, "Migration file does not exist");
                try {
                    markerFile.createNewFile();
                    Logger.d(TAG, "Migration marker file created.");
                    OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_FILE_CREATION_SUCCESS",
                            "SECURITY", null);

                } catch (IOException io) {
                    // ignore, the migrated file wasn't written so migration will reattempt
                    Logger.w(TAG, "Could not create the shared file for migration successful");
                    OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_FILE_CREATION_FAILURE",
                            "SECURITY", new HashMap<>(Map.of("error", io.getMessage())));
                }
            } else {
                Logger.d(TAG, "Migration file exists");
            }

        }
    }


    /**
     * Scans the sdcard to see if there is a kados state that needs migrating
     *
     * @return the completed map of kados items to migrate
     */
    private DeviceStorageMap migrateDeviceStorageFromSharedFiles() {
        // This local map shadows the static one. The result is null when the device is not a
        // migration candidate.
        DeviceStorageMap deviceStorageMap = null;

        //verify that .migrated hasn't already been completed
        if (isCandidateForMigration()) {
            deviceStorageMap = new DeviceStorageMap();
            CertUtil.stageCertificateMigration(deviceStorageMap);
            ProvisionedTenantStore.stageProvisionMigration(deviceStorageMap);
            Logger.d(TAG, "Migration yielded cached device map: " + logDeviceStorageMap(deviceStorageMap));
            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_CANDIDATE",
                    "SECURITY", null);
        }
        return deviceStorageMap;
    }


    /**
     * Obtain the full set of keys/values as they exist on the discovery engine so they can be cached or used as they
     * exist on the server
     *
     * @param listener    the user operation
     * @param environment true: prod, false non prod
     * @param regionId    the target region id
     */
    public static void retrieveRegionalDeviceStorageFromService(final DeviceStorageListener listener,
                                                                final boolean environment,
                                                                final String regionId) {

        //if a retrieval is already underway, only notify the listener
        if (retrievalInProgress) {
            // Only one retrieval runs at a time. The listener gets alreadyInProgress and never
            // onComplete for this call.
            if (listener != null) {
                listener.alreadyInProgress();
            }
            return;
        }
        // This is cleared only by onRequestFinished or by a finished discovery.
        retrievalInProgress = true;

        CernResponseListener<CernResponse<DeviceStorageMap>> listenerDevStore = new CernResponseListenerImpl<>() {


            @Override
            public void onNoContent(CernResponse<DeviceStorageMap> response) {
                Logger.i(getTag(), "Device KeyValue Inquiry succeeded, but has no content");
                // A 404 is treated as an empty server map, so the region's cached provisions and
                // identifier are replaced with empty values.
                DeviceStorageUtil.refreshRegionalCaches(new DeviceStorageMap(), environment,
                        regionId);
                if (listener != null) {
                    listener.onComplete(true);
                }
            }


            @Override
            public void onResponse(CernResponse<DeviceStorageMap> response) {
                DeviceStorageMap retrievedMap = response.data;
                Logger.d(getTag(), "Device KeyValue Inquiry succeeded.  Device Info retrieved: " + logDeviceStorageMap(retrievedMap))
                ;

                DeviceStorageUtil.refreshRegionalCaches(retrievedMap, environment, regionId);

                if (listener != null) {
                    listener.onComplete(true);
                }
            }


            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(getTag(), "Device KeyValue Inquiry failed", error);

                // Try reading from the local file.
                deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
                if (deviceStorageMap == null) {
                    deviceStorageMap = new DeviceStorageMap();
                }

                if (listener != null) {
                    listener.onComplete(false);
                }
            }


            @Override
            public void onRequestFinished() {
                setRetrievalInProgress(false);
            }

        };

        Context context = IonApplication.getInstance();
        Uri uri = Uri.parse(IonSecurityRequestHelper.getRegionUrl(environment, regionId));
        uri = uri.buildUpon().encodedPath(DEVICE_STORAGE_PATH)
                .appendQueryParameter(KADOS_DEVICE_ID, DeviceStorageUtil.getDeviceId()).build();

        CernRequest<DeviceStorageMap> request =
                new RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET, uri.toString(),
                        listenerDevStore, null, DeviceStorageMap.class, context, true);
        request.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(request);
    }


    /**
     * Updates the cached version stored on this device with information from the kados retrieve call
     *
     * @param responseMap the retrieve response (or scanned/migrated map)
     * @param environment the changed environment
     * @param regionId    the changed region
     */
    private static void updateCachesForRegionalRetrieve(DeviceStorageMap responseMap,
                                                        boolean environment,
                                                        String regionId) {
        if (responseMap == null) {
            deviceStorageMap = new DeviceStorageMap();
        }
        else {
            deviceStorageMap = responseMap;
        }


         ProvisionedTenantStore.mergeFromRetrieve(ProvisionedTenantStore.readStoreContentsFromDeviceStorage
                 (responseMap));
        CertUtil.mergeFromRetrieve(CertUtil.readDeviceIdentifierFromDeviceMap(environment, regionId, responseMap),
                environment, regionId);

        // The merged map is persisted so the next start reads the server state from the local
        // file.
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);
    }


    /**
     * Obtain the json object bound to a particular key
     *
     * @param key       the input key
     * @param token_res the give class type for teh content
     * @param <T>       the generic representation of a class
     * @return an object of type T
     */
    public synchronized <T> T getKeyValue(String key, Type token_res) {
        return getKeyValueFromDeviceMap(key, token_res, deviceStorageMap);
    }


    /**
     * Read a key value from the given device map
     *
     * @param key       the key
     * @param token_res the type of object to return
     * @param map       the map to read from
     * @param <T>       the generic return type
     * @return the object from the map
     */
    public <T> T getKeyValueFromDeviceMap(String key, Type token_res, DeviceStorageMap map) {
        if (map != null) {
            try {
                // A value that cannot be parsed as the requested type is reported and returned as
                // null, the same as a missing key.
                return map.getKeyValue(key, token_res);
            }
            catch (JsonSyntaxException ex) {
                Logger.d(TAG, "Device Storage json error for key " + key + ex.getMessage());
                OrionEventReporterFactory.getInstance().reportException(ex, null);
                return null;
            }
        }
        return null;
    }


    /**
     * Retrieve the device map from the sdcard
     */
    public void initializeDeviceStorageMapFromLocal() {
        // Read the kados cache file from the sdcard
        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
    }


    /**
     * The entry point for first init by an activity.
     * <p>
     * Reads the device map from the local cache. If the cache or the provisions are empty, the shared (.ixravio)
     * storage is checked on older devices; if it holds provisions, it is used as the device map and a migration is
     * scheduled, otherwise an initialization progress dialog is shown. Discovery is then started in the background.
     *
     * @param authnActivity the activity to display the progress indicator on.
     */
    public void initializeDeviceStorageMapFromLocalAndDiscover(final IonAuthnActivity authnActivity) {
        Logger.d(TAG, "Initialize device storage");

        // Only run in the non-remote process
        if (!ProcessUtil.isRemote(IonApplication.getInstance().getApplicationContext())) {
            // Continue only when the permission check reports nothing outstanding
            if (PermissionActivity.checkForPermissionsNearBy(authnActivity).isEmpty()) {
                // If this is the first activity access,
                if (IonActivity.isFirstActivityAccess()) {
                    // Initialize the deviceStorageMap & refresh it from the server in the background. The cache will be
                    // used until the server data is available.

                    final WeakReference<IonAuthnActivity> weakActivity = new WeakReference<>(authnActivity);
                    initializeDeviceStorageMapFromLocal();
                    Logger.d(TAG, "Device map initialized from local cache prior to migration check: " + logDeviceStorageMap(
                            deviceStorageMap));
                    OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_PRECHECK",
                            "SECURITY", null);
                    //verify that migration has not occurred and there is no data on this device
                    if (deviceStorageMap == null || deviceStorageMap.isEmpty() || ProvisionedTenantStore.getAll().isEmpty()) {
                        deviceStorageMapFromShared = migrateDeviceStorageFromSharedFiles();
                        Logger.d(TAG, "During migration check, shared file migration map: " + logDeviceStorageMap(
                                deviceStorageMapFromShared));
                        // A shared map counts only if it has the provisioned tenant key. Otherwise
                        // the user sees the initialization dialog until discovery finishes.
                        if (deviceStorageMapFromShared == null || deviceStorageMapFromShared.isEmpty() ||
                                !deviceStorageMapFromShared.containsKey("PROVISIONED_TENANT_STORE_KEY")) {
                            Logger.d(TAG, "During migration check, shared map is found to be empty, checked for " +
                                    "Android " +
                                    "OS<11.0. Initialization progress indicator displayed during discovery");
                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_NO_SHARED_FOUND",
                                    "SECURITY", null);
                            initializationNeeded = true;

                            // If the activity has a progress dialog showing, hide it
                            DialogController dialogs = authnActivity.getDialogs();
                            if (dialogs.isProgressDialogShowing()) {
                                dialogs.hideProgressDialog();
                            }

                            // Show the initialization progress message dialog
                            dialogs.showProgressMessageDialog(
                                    authnActivity.getString(R.string.progress_init_message));
                        } else {
                            Logger.d(TAG, "During migration check, shared map exists, only happens for Android OS<11" +
                                    ".0. Pending V2 discovery, this app potentially will migrate shared .ixravio file");
                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_SHARED_FOUND",
                                    "SECURITY", null);
                            // The device map starts from a clone, and the shared map is kept as
                            // the source that migrateDeviceStorageMapForRegion later converts and
                            // writes.
                            deviceStorageMap = (DeviceStorageMap) deviceStorageMapFromShared.clone();
                            // This schedules the V1 write. Until it succeeds or V2 data preempts
                            // it, update() applies nothing from discovery.
                            doV1DeviceStorageMapWrite = true;
                        }
                    }
                    Logger.d(TAG, "Device map initialized from local cache: " + logDeviceStorageMap(deviceStorageMap));

                    DeviceStorageListener listener = new DeviceStorageListener() {


                        @Override
                        public void onComplete(final boolean success) {
                            Logger.d(TAG, "Initialization of device storage completed.");
                            IonActivity activity = weakActivity.get();

                            boolean restarted = false;
                            // success is true only when discovery changed the caches, because of
                            // how rebuildDeviceMapThroughDiscovery reports its result.
                            if (success) {
                                boolean loggedIn = IonAuthnApplication.isLoggedInState();
                                // restart when the logged in tenant is not in the discovered provisions
                                if (loggedIn && !DeviceStorageUtil.this.isLoggedInTenantAvailable()) {
                                    Logger.d(TAG, "Logged in state differences found for deviceStorage map, or " +
                                            "first initialization.  Logged In = " + loggedIn);
                                    IonAuthnHelper.restartLaunchedActivity(IonAuthnApplication.getInstance
                                                    ().getApplicationContext(),
                                            activity);
                                    restarted = true;
                                }
                                else if (!initializationNeeded) {
                                    ProvisionedTenantStore.sendDiscoveryFoundBroadcast();
                                }
                            }
                            // If the activity has an initialization message dialog showing, hide it
                            if (initializationNeeded) {
                                // The flag is cleared before the restart so that a later
                                // completion does not hide the dialog or restart the activity
                                // again.
                                initializationNeeded = false;
                                if (activity != null) {
                                    activity.getDialogs().hideProgressMessageDialog();
                                    if (!restarted) {
                                        IonAuthnHelper.restartLaunchedActivity(IonAuthnApplication.getInstance
                                                        ().getApplicationContext(),
                                                weakActivity.get());
                                    }
                                }
                            }
                        }


                        @Override
                        public void alreadyInProgress() {
                            Logger.i(getTag(), "initializeDeviceStorageMapFromLocalAndDiscover was called but it was "
                                    + "already in progress");
                        }
                    };


                    // Refresh the deviceStorageMap from the server in the background.
                    rebuildDeviceMapThroughDiscoveryAsync(listener, true);
                }
            }
        }
    }


    /**
     * Checks whether the tenant of the current session, together with its user, can be found in the provisioned
     * tenant store.
     *
     * @return true if a mapping to something in the store can be found, else false.
     */
    public boolean isLoggedInTenantAvailable() {
        String userId = null;

        ProvisionedTenant currentProvisionedTenant = IonAuthnSessionUtils.getTenant();


        if (currentProvisionedTenant != null) {
            if (currentProvisionedTenant.user != null) {
                userId = currentProvisionedTenant.user.globalId;
            }


            // userId stays null when the session tenant has no user.
            ProvisionedTenant tenantMatch =
                    ProvisionedTenantStore.findTenant(currentProvisionedTenant.tenantId, currentProvisionedTenant.idsp,
                            currentProvisionedTenant.adminIdsp, userId, false);

            return (tenantMatch != null);
        }

        return false;
    }


    /**
     * Converts the shared device map into a regional map and puts it to the current region's KADOS, possibly
     * clobbering anything in KADOS already. This only happens when a V1 migration write is scheduled.
     *
     * @param listener the completion listener
     */
    public void migrateDeviceStorageMapForRegion(final DeviceStorageListener listener) {
        // determine if scheduled to send the migration, if not , return
        if (doV1DeviceStorageMapWrite && deviceStorageMapFromShared != null) {
            Logger.d(TAG, "Migration of device map to V1 device route " + logDeviceStorageMap(deviceStorageMapFromShared))
            ;

            ProvisionedTenant ptTarget = IonAuthnSessionUtils.getTenant();

            //verify the active provisioned tenant and an environment/region pairing existing
            String currentRegion = null;
            // This default is never used for a write, because a region can only be set when
            // ptTarget is non-null, and ptTarget then sets environment too.
            boolean environment = true;
            if (ptTarget != null) {
                currentRegion = ptTarget.regionId;
                environment = ptTarget.prod;
            }

            if (currentRegion != null) {
                //Merge currently provisioned tenants and certificate info from the scanned .ixravio map
                DeviceStorageMap regionMap =
                        convertSharedToRegional(deviceStorageMapFromShared, environment, currentRegion);
                Logger.d(TAG, "Migration of regional device map to server: " + logDeviceStorageMap(regionMap));

                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_START",
                        "SECURITY", new HashMap<>(Map.of("map", logDeviceStorageMap(regionMap))));

                // When not logged in, no write is sent and the listener gets true, but the flag
                // stays set, so the migration remains pending.
                if (IonAuthnApplication.isLoggedInState()) {
                    // encodedPath replaces any path on the region URL, giving /devices/<device
                    // id>/items/DEVICE_STORAGE.
                    String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(environment, currentRegion))
                            .buildUpon().encodedPath(DEVICE_STORAGE_PATH).appendPath(getDeviceId())
                            .appendPath(ITEMS_PATH).appendPath(DEVICE_MAP_KEY)
                            .build().toString();

                    CernRequest<JsonObject> req =
                            new IonJsonRequest<>("Device KeyValue Put", Request.Method.PUT, url,
                                    new CernResponseListenerImpl<>() {
                                        @Override
                                        public void onNoContent(CernResponse<JsonObject> response) {
                                            Logger.d(getTag(), "onNoContent() migration of .ixravio files");
                                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_SUCCESS", "SECURITY", null);
                                            //reset the migration indicator
                                            doV1DeviceStorageMapWrite = false;

                                            //mark the device as migrated
                                            DeviceStorageUtil.onMigrationSucceeded();


                                            if (listener != null) {
                                                listener.onComplete(true);
                                            }
                                        }


                                        @Override
                                        public void onResponse(CernResponse<JsonObject> response) {
                                            Logger.d(getTag(), "onResponse() migration of .ixravio files");
                                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_SUCCESS", "SECURITY", null);

                                            //reset the migration indicator
                                            doV1DeviceStorageMapWrite = false;

                                            //mark the device as migrated
                                            DeviceStorageUtil.onMigrationSucceeded();

                                            if (listener != null) {
                                                listener.onComplete(true);
                                            }
                                        }


                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Logger.w(getTag(), "onErrorResponse() migration of .ixravio files");
                                            // The map is filled by hand because Map.of throws on a
                                            // null value, and an error's message can be null.
                                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_ERROR", "SECURITY", new HashMap<String, Object>() {{
                                                put("error", error.getMessage());
                                            }});

                                            if (listener != null) {
                                                listener.onComplete(false);
                                            }
                                        }
                                    }, new Gson().toJson(regionMap).getBytes(Charsets.UTF_8), JsonObject.class,
                                    IonApplication.getInstance());


                    req.addHeader("Accept", "application/json");
                    req.addHeader("Content-Type", "application/json");

                    IonApplication.getInstance().getQueue().add(req);
                }
                else {
                    if (listener != null) {
                        listener.onComplete(true);
                    }
                }
            } else {
                // With no session tenant or region, the migration cannot be targeted. The listener
                // gets false and the flag stays set.
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        } else {
            if (listener != null) {
                listener.onComplete(true);
            }

        }
    }


    /**
     * Discover the device storage of all configured regions and apply the results to the local caches. Blocks until
     * every region has answered or the wait period has passed.
     *
     * @param listener    listener for completion of the discovery process
     * @param force true, run the discovery even if the device map has not been loaded
     */
    public void rebuildDeviceMapThroughDiscovery(final DeviceStorageListener listener,
                                                 final Boolean force) {
        Logger.d(TAG, "rebuildDiscoveryMapThroughDiscovery");
        // Do nothing and exit if the deviceStorageMap hasn't been loaded yet and the discovery is not forced

        if ((deviceStorageMap != null) || force) {
            RegionUtil.EnvRegionItem[] enabledEnvRegions =
                    loadConfiguredRegions();
            // if there are enabled regions, discover
            if (enabledEnvRegions.length > 0) {
                discoveryInProgress = true;
                // The latch count equals the region count, and each region counts down once
                // through its onRequestFinished.
                final DiscoveryCountDownLatch doneSignal = new DiscoveryCountDownLatch(enabledEnvRegions.length);
                // Start the threaded KADOS request code
                new Thread() {
                    public void run() {
                        // While discovery runs, retrieveRegionalDeviceStorageFromService answers
                        // alreadyInProgress instead of starting its own request.
                        setRetrievalInProgress(true);

                        // Execute connected provisioning inquiry for each environment/region
                        for (RegionUtil.EnvRegionItem regionItem : enabledEnvRegions) {
                            DeviceStorageUtil.checkForProvisionsInRegion(doneSignal, regionItem);
                        }
                    }
                }.start();

                // Await the completion of all regions or the timeout; whatever was discovered by then is applied.
                try {
                    // The wait is computed just before waiting and has a side effect: legacy
                    // certificates are stripped from deviceStorageMap, and then the wait is 60
                    // seconds instead of 10. Whatever the regions reported by the deadline is
                    // applied; regions that have not answered keep their cached data.
                    doneSignal.await(checkForCertificateMigration(), TimeUnit.SECONDS);
                    var discoveryLogString = doneSignal.getCount() == 0 ? "triggering latch" : "hitting timeout";
                    Logger.d(TAG, "rebuildDiscoveryMapThroughDiscovery completed by " + discoveryLogString);

                    // Only regions recorded as true are applied. Regions that failed, timed out,
                    // or were recorded false while a migration was pending leave the local stores
                    // unchanged.
                    boolean changes = doneSignal.update();
                    discoveryInProgress = false;
                    // Both flags are cleared after update, whether the latch finished or the wait
                    // timed out.
                    retrievalInProgress = false;

                    if (changes) {
                        Logger.d(TAG,
                                 "Discovery updated the device map to: " + logDeviceStorageMap(deviceStorageMap));
                    }

                    if (listener != null) {
                        // The listener receives whether anything changed, not whether discovery
                        // succeeded. A discovery that finds the caches already current is reported
                        // as onComplete(false).
                        listener.onComplete(changes);
                    }
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Provisioned Device Inquiry failed");
                    OrionEventReporterFactory.getInstance().reportException(e, null);
                    discoveryInProgress = false;
                    initializationNeeded = false;

                    if (listener != null) {
                        listener.onComplete(false);
                    }
                }
            } else {
                // With no configured region there is nothing to discover, so discovery ends here.
                discoveryInProgress = false;
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        }
        else {
            // Without a loaded map or force, no discovery runs and both flags are cleared.
            discoveryInProgress = false;
            initializationNeeded = false;

        }
    }


    /**
     * Start a thread that runs {@link #rebuildDeviceMapThroughDiscovery(DeviceStorageListener, Boolean)}
     *
     * @param listener    listener for completion of the discovery process
     * @param force true, run the discovery even if the device map has not been loaded
     */
    public void rebuildDeviceMapThroughDiscoveryAsync(final DeviceStorageListener listener,
                                                      final Boolean force) {
        Logger.d(TAG, "Discovering device map");
        // Only one discovery runs at a time. A second caller gets alreadyInProgress instead of
        // onComplete.
        if (discoveryInProgress) {
            if (listener != null) {
                listener.alreadyInProgress();
            }
        }
        else {
            // The flag is set before the thread starts, so a call arriving immediately afterwards
            // already sees it.
            discoveryInProgress = true;

            // Start the threaded KADOS request code
            new Thread() {
                public void run() {
                    rebuildDeviceMapThroughDiscovery(listener, force);
                }
            }.start();
        }
    }


    /**
     * Set the json value for the key-value pair
     *
     * @param key   the input key
     * @param value the input kvp
     */
    public synchronized void setKeyValue(String key, Object value) {
        // The map is created on first write so a key can be set before any cache or discovery has
        // loaded it.
        if (deviceStorageMap == null) {
            deviceStorageMap = new DeviceStorageMap();
        }
        try {
            deviceStorageMap.setKeyValue(key, value);

            // Write the cache to the local file
            synchronizeCache();
        }
        catch (JsonSyntaxException ex) {
            Logger.d(TAG, "Device Storage json error for key " + key + ex.getMessage());
            OrionEventReporterFactory.getInstance().reportException(ex, null);
        }
    }


    /**
     * Place a key/value pair in a specific map
     *
     * @param key       the key
     * @param value     the value, stored as json; null removes the key
     * @param deviceMap the map to place this into.
     */
    public void setKeyValueIntoDeviceMap(String key, Object value, DeviceStorageMap deviceMap) {
        try {
            if (value == null) {
                // A null value removes the key rather than storing the JSON string "null".
                deviceMap.remove(key);
            }
            else {
                // Values are stored as JSON strings and decoded by type when read.
                deviceMap.put(key, new Gson().toJson(value));
            }
        }
        catch (JsonSyntaxException ex) {
            Logger.d(TAG, "Device Storage json error for key " + key + ex.getMessage());
            OrionEventReporterFactory.getInstance().reportException(ex, null);
        }
    }


    /**
     * Save the current dev map to the cache
     */
    public void synchronizeCache() {

        Logger.d(TAG,
                "Writing out device map. Local map being saved: " + logDeviceStorageMap(deviceStorageMap));

        // Write the cache to the local file
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);
    }
}
