package com.ixravio.ion.util;

import android.util.Base64;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Utility class for managing Certificates and Certificate
 * serial numbers
 *
 * Will read legacy certificates from the shared certificate
 * directory if it exists.
 */
@Instrumented
public final class CertUtil {
    private static final String TAG = CertUtil.class.getSimpleName();
    /**
     * Alias of both the private key and the certificate inside the legacy PKCS#12 store.
     */
    private static final String CLIENT_CERTIFICATE_ALIAS = "ixravio certificate";
    /**
     * File(parent, child) resolves these slash-prefixed pieces under the parent, giving for
     * example <ixravio>/v2/prod/<region>/clientcert.p12.
     */
    private static final String CERT_FILE_NAME = "/clientcert.p12";
    private static final String CERT_PROD = "/prod";
    private static final String CERT_NONPROD = "/nonprod";
    private static final String CERT_V2 = "/v2";

    /**
     * Saves the client identifier retrieved for the given server, or removes
     * the stored one when the retrieved identifier is null.
     * @param retrieved the identifier retrieved from the server
     * @param isProd true if the server was prod, false otherwise
     * @param host the server name that the device retrieved the identifier from
     */
    public static synchronized void mergeFromRetrieve(String retrieved, boolean isProd, String host) {
        // All identifiers are stored as one JSON map under "DEVICE_IDENTIFIERS", keyed by "PROD_"
        // or "NON_PROD_" plus the host or region. For example, host "abc" in prod gives
        // "PROD_abc". Every change reads the whole map, edits it and writes it back.
        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> deviceIdentifierMap = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
                hashType);
        if (deviceIdentifierMap == null) {
            deviceIdentifierMap = new HashMap<>();
        }
        // A null identifier removes the stored one for that key. A missing map starts empty, so
        // the write always happens.
        if (retrieved != null) {
            deviceIdentifierMap.put(((isProd) ? "PROD_" : "NON_PROD_") + host, retrieved);
        } else {
            deviceIdentifierMap.remove(((isProd) ? "PROD_" : "NON_PROD_") + host);
        }

        DeviceStorageUtil.getInstance().setKeyValue("DEVICE_IDENTIFIERS", deviceIdentifierMap);
    }

    /**
     * Merges the given client identifiers into the stored device identifiers.
     * @param retrieved the identifiers to merge, keyed by environment and server
     */
    public static synchronized void mergeFromRetrieve(HashMap<String, String> retrieved) {
        // Incoming keys must already carry the "PROD_" or "NON_PROD_" prefix. They overwrite
        // stored entries with the same key and leave the others in place. A null map writes
        // nothing.
        if (retrieved != null) {
            Type hashType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> deviceIdentifierMap = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
                    hashType);
            if (deviceIdentifierMap == null) {
                deviceIdentifierMap = new HashMap<>();
            }
            deviceIdentifierMap.putAll(retrieved);
            DeviceStorageUtil.getInstance().setKeyValue("DEVICE_IDENTIFIERS", deviceIdentifierMap);
        }
    }

    /**
     * Private constructor. This class is globally accessible
     * and should never be instantiated.
     */
    private CertUtil() {
    }

    /**
     * True when at least one identifier is stored for any environment; an empty stored map counts
     * as none.
     */
    public static boolean hasAnyClientCerts() {
        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> deviceIdentifierMap = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
                hashType);

        return deviceIdentifierMap != null && !deviceIdentifierMap.isEmpty();
    }

    /**
     * Checks if a client identifier is stored for the given environment and region
     *
     * @return true if a client identifier is stored, false otherwise.
     */
    public static boolean hasClientCert(boolean isProd, String region) {
        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> deviceIdentifierMap = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
                hashType);
        String clientId = null;
        if (deviceIdentifierMap != null) {
            String key = ((isProd) ? "PROD_" : "NON_PROD_") + region;
            clientId = deviceIdentifierMap.get(key);
        }
        // A key stored with a null value also counts as absent.
        return clientId != null;
    }


    /**
     * Saves the given client identitifier. If the client identifier is invalid,
     * no action is taken and the client identifier is not kept.
     *
     * @param clientIdentifier the client identifier string
     * @param isProd  true for prod, false otherwise
     * @param region   the gateway region id
     */
    public static synchronized void saveClientIdentifier(String clientIdentifier, boolean isProd, String region) {
        Logger.d(TAG, "saveClientIdentifier: entering");

        // Null or empty identifiers are ignored and leave any identifier already stored for the
        // key in place. Removal goes through deleteDeviceIdentifier.
        if (NullCheckUtils.isNullOrEmpty(clientIdentifier)) { // Not a valid client identity
            return;
        }

        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
        HashMap<String, String> deviceIdentifierMap = deviceStorageUtil.getKeyValue("DEVICE_IDENTIFIERS",
                hashType);
        if (deviceIdentifierMap == null) {
            deviceIdentifierMap = new HashMap<>();
        }
        // Overwrites any identifier already stored for the same environment and region.
        deviceIdentifierMap.put(((isProd) ? "PROD_" : "NON_PROD_") + region, clientIdentifier);

        deviceStorageUtil.setKeyValue("DEVICE_IDENTIFIERS", deviceIdentifierMap);

        Logger.d(TAG, "saveClientIdentifier finished");
    }


    /**
     * Temporarily copy the serial number derived from the certs on the sd card since we can't
     * reference the actual certificates on AndroidR or higher sd cards not supported
     *
     * @param devicestorageMap when we need to stage the migration from within a service, pass the map in for processing
     */
    public static synchronized void stageCertificateMigration(DeviceStorageMap devicestorageMap) {
        HashMap<String, String> serialNumbersCerts = new HashMap<>();
        HashMap<String, String> legacyCerts = new HashMap<>();
        // The SD-card scan runs only before Android 11 (R); on later versions this method does
        // nothing.
        if (DeviceStorageUtil.isBeforeR()) {
            try {
                Logger.d(TAG, "stageCertificateMigration");
                SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

                //only looking for one at a time
                File ixravioDirectory = SDCardUtil.getIxravioDirectory();
                if (ixravioDirectory.exists()) {
                    File certDirs = new File(ixravioDirectory, CERT_V2);
                    if (certDirs.exists()) {
                        File prodDirectory = new File(certDirs, CERT_PROD);
                        if (prodDirectory.exists()) {
                            // Only subdirectories whose names pass DirectoryFilter are scanned.
                            // listFiles returns null on an I/O error, which skips that
                            // environment.
                            File[] prodDirs = prodDirectory.listFiles(new DirectoryFilter());
                            //go through each directory to get the client identities
                            if (prodDirs != null) {
                                //descend into the prod directory looking for availability of certs
                                for (File directory : prodDirs) {
                                    File certFile = new File(directory, CERT_FILE_NAME);
                                    if (certFile.exists()) {
                                        String host = directory.getName();
                                        // Either value is null if the file cannot be read or
                                        // decrypted, and it is put into the map as null.
                                        String legacyCert = getEncodedCertificate(true, host);
                                        legacyCerts.put("PROD_" + host, legacyCert);
                                        String certificateData = getCertificateSerialNumber(true, host);
                                        serialNumbersCerts.put("PROD_" + host, certificateData);
                                        // Stops at the first directory that holds a
                                        // clientcert.p12, so at most one prod and one non-prod
                                        // certificate are staged. listFiles gives no guaranteed
                                        // order, so which directory wins among several is not
                                        // defined.
                                        break;
                                    }
                                }
                            }
                        }
                        // Non-prod is scanned whether or not a prod certificate was found.
                        File nonProdDir = new File(certDirs, CERT_NONPROD);
                        if (nonProdDir.exists()) {
                            File[] nonProdDirs = nonProdDir.listFiles(new DirectoryFilter());

                            if (nonProdDirs != null) {
                                //descend into the non prod directory looking for availability of certs
                                for (File directory : nonProdDirs) {
                                    File certFile = new File(directory, CERT_FILE_NAME);
                                    if (certFile.exists()) {
                                        String host = directory.getName();
                                        String legacyCert = getEncodedCertificate(false, host);
                                        legacyCerts.put("NON_PROD_" + host, legacyCert);
                                        String certificateData = getCertificateSerialNumber(false, host);
                                        serialNumbersCerts.put("NON_PROD_" + host, certificateData);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // Any IOException discards everything found so far, and nothing is written to the
                // map.
                Logger.e(TAG, "Exception reading Certificate files: " + ioe.getMessage());
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_READ_CERT_ERROR",
                        "SECURITY", new HashMap<>(strutil.StringBuilders.singletonError(String.valueOf(ioe.getMessage()))));
                return;
            }
            // Both entries are written only when at least one certificate was found.
            // "DEVICE_IDENTIFIERS" receives the hexadecimal serial numbers.
            // "CERT_SERIAL_NUMBERS_KEY" receives the decrypted certificate text, not serial
            // numbers.
            if (!serialNumbersCerts.isEmpty()) {
                //found certificates to migrate
                DeviceStorageUtil.getInstance().setKeyValueIntoDeviceMap("DEVICE_IDENTIFIERS", serialNumbersCerts, devicestorageMap);
                DeviceStorageUtil.getInstance().setKeyValueIntoDeviceMap("CERT_SERIAL_NUMBERS_KEY", legacyCerts, devicestorageMap);
                Logger.d(TAG, "During migration check, shared certificate data exists, only happens for Android OS<11.0. " +
                    "Pending V2 discovery, this potential migration found certificates of size " + serialNumbersCerts.size());
                OrionEventReporterFactory.getInstance().reportEvent(
                        "KADOS_MIGRATION_SHARED_CERTS_FOUND", "SECURITY",
                        new HashMap<>(strutil.StringBuilders.singletonCertificates(String.valueOf(serialNumbersCerts.size()))));
            }
        }
    }

    /**
     * Deletes all stored device identifiers.
     * THIS WILL WIPE OUT ALL CLIENT IDENTIFIERS
     */
    public static synchronized void deleteAllDeviceIdentifiersFromDevice() {
        Logger.d(TAG, "deleteClientCertFromDevice");

        // Writes null for the whole map, removing every identifier for all environments and
        // regions.
        DeviceStorageUtil.getInstance().setKeyValue("DEVICE_IDENTIFIERS", null);

    }

    /**
     * Deletes the stored device identifier for the given environment and region.
     * If no such identifier exists, no action is taken.
     */
    public static synchronized void deleteDeviceIdentifier(boolean isProd, String regionId) {

        Logger.d(TAG, "deleteClientCertFromDevice");

        // A null region only logs; nothing is read or written.
        if (regionId != null) {
            Type hashType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
            HashMap<String, String> deviceIdentifierMap = deviceStorageUtil.getKeyValue("DEVICE_IDENTIFIERS",
                    hashType);
            if (deviceIdentifierMap != null) {
                deviceIdentifierMap.remove(((isProd) ? "PROD_" : "NON_PROD_") + regionId);
            }
            // The map is written back even when nothing was removed, and even when it is null.
            deviceStorageUtil.setKeyValue("DEVICE_IDENTIFIERS", deviceIdentifierMap);
        } else {
            Logger.e(TAG, "RegionId is null. Failed to delete certificate.");
        }
    }

    /**
     * Reads and decrypts the stored certificate for the given environment and region
     *
     * @return the decrypted certificate data, or null if it could not be read
     * @param isProd  true for prod, false otherwise
     * @param region   the specific gateway
     */
    private static synchronized String getEncodedCertificate(boolean isProd, String region) {
        byte[] fileData = readFromDirectory(isProd, region);
        String keyString = null;
        if (fileData != null) {
            try {
                // The passphrase comes from EncryptionHelper.generateHash(). The decrypted bytes
                // are the Base64 text of a PKCS#12 store, the form createNewKeyStore decodes.
                char[] passChars = EncryptionHelper.generateHash().toCharArray();
                Encryption decryptor = new Encryption(passChars);
                byte[] passwordData = decryptor.decrypt(fileData);
                keyString = new String(passwordData);
            } catch (EncryptionException e) {
                // A decryption failure is logged and yields null.
                Logger.e(TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);
            }
        }
        return keyString;
    }

    /**
     * Reads the stored certificate for the given environment and region and returns its serial number
     *
     * @return the hexadecimal serial number of the certificate, or null if it could not be read
     * @param isProd  true for prod, false otherwise
     * @param region  the specific server
     */
    private static synchronized String getCertificateSerialNumber(boolean isProd, String region) {
        byte[] fileData = readFromDirectory(isProd, region);
        String serialNumber = null;
        if (fileData != null) {
            try {
                char[] passChars = EncryptionHelper.generateHash().toCharArray();
                Encryption decryptor = new Encryption(passChars);
                byte[] passwordData = decryptor.decrypt(fileData);
                KeyStore cerStore = createNewKeyStore(passwordData);
                if (cerStore != null) {
                    X509Certificate certificate = (X509Certificate) cerStore.getCertificate(CLIENT_CERTIFICATE_ALIAS);
                    if (certificate != null) {
                        // Lowercase hexadecimal without leading zeros: for example, 255 becomes
                        // "ff" and 4096 becomes "1000".
                        serialNumber = certificate.getSerialNumber().toString(16);
                    }
                }
            } catch (EncryptionException e) {
                Logger.e(TAG, "Exception while decrypting data in CertUtils:getClientSerialNumber", e);
            } catch (GeneralSecurityException e) {
                // Key store failures from createNewKeyStore, including a store without a key under
                // the alias, are logged and yield null.
                Logger.e(TAG, "Exception while create key store in CertUtils:getClientCertificate()", e);
            }
        }
        return serialNumber;
    }

    /**
     * read the cert file at the given below path
     *
     * @param isProd  true for prod, false otherwise
     * @param region   the specific gateway
     * @return the byte[] of the file
     */
    private static byte[] readFromDirectory(boolean isProd, String region) {
        Logger.d(TAG, "readFromDirectory:");
        try {
            // Locating the file may create the ixravio and certificate directories as a side
            // effect. A missing file or any IOException yields null.
            File certFile = getCertFile(isProd, region);
            if (certFile.exists()) {
                return FileUtils.readFileToByteArray(certFile);
            }
        } catch (IOException ex) {
            Logger.d(TAG, "readFromDirectory: Exception reading from directory: ", ex);
        }
        return null;
    }

    /**
     * returns the SDCard location of the Cert for the given gateway
     *
     * @param isProd  true for prod, false otherwise
     * @param region   the specific gateway
     * @return the SDCard File of the Cert
     * @throws IOException if the needed directories could not be made
     */
    private static File getCertFile(boolean isProd, String region) throws IOException {
        Logger.d(TAG, "getCertFile for env/regions");
        SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

        File ixravioDirectory = SDCardUtil.getIxravioDirectory();
        // mkdir creates only the last level, so the parent of the ixravio directory must already
        // exist. The .nomedia file keeps the Android media scanner out of the directory. The
        // result of createNewFile is not checked.
        if (!ixravioDirectory.exists()) {
            if (ixravioDirectory.mkdir()) {
                File nomediaFile = new File(ixravioDirectory.getAbsolutePath() + "/.nomedia");
                nomediaFile.createNewFile();
            } else {
                //Could not make the directory. Have to handle this somehow
                throw new IOException("Could not make directory");
            }
        }

        // For example, prod and region "abc" give <ixravio>/v2/prod/abc.
        File certDirectory = new File(ixravioDirectory, CERT_V2 + ((isProd) ? CERT_PROD : CERT_NONPROD) + "/" + region);
        if (!certDirectory.exists()) {
            if (!certDirectory.mkdirs()) {
                throw new IOException("Could not make needed certificate directories");
            }
        }
        return new File(certDirectory, CERT_FILE_NAME);
    }

    /**
     * the password of the legacy certificate key store
     *
     * @return the password of the legacy certificate key store
     */
    private static String getTimestamp() {
        return "<KEYSTORE_PASSWORD>";
    }

    /**
     * Decodes the given Base64 PKCS#12 data and loads it into a key store
     *
     * @param p12KeyStoreData the Base64 encoded data of the key store
     * @return the re-inflated keystore with key entries
     * @throws GeneralSecurityException if there is a problem with the certificate
     */
    private static KeyStore createNewKeyStore(byte[] p12KeyStoreData) throws GeneralSecurityException {
        KeyStore store = null;

        // Null input returns a null store instead of throwing, and callers check for null.
        if (p12KeyStoreData != null) {
            try {
                // The input is Base64 text, not raw PKCS#12. Malformed Base64 throws
                // IllegalArgumentException, which is caught below.
                byte[] decoded = Base64.decode(p12KeyStoreData, Base64.DEFAULT);
                ByteArrayInputStream keyStoreStream = new ByteArrayInputStream(decoded);
                store = KeyStore.getInstance("pkcs12");
                // The same password opens the store and recovers the key under the alias.
                char[] timestampChars = getTimestamp().toCharArray();
                store.load(keyStoreStream, timestampChars);
                // A store with no key under the alias is rejected, even if it holds the
                // certificate.
                if (store.getKey(CLIENT_CERTIFICATE_ALIAS, timestampChars) == null) {
                    throw new UnrecoverableKeyException("Key store not valid");
                }
            } catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
                Logger.e(TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);
                // Every failure reaches callers as a GeneralSecurityException that wraps the
                // cause.
                throw new GeneralSecurityException("CertificateUtils:getClientCertificate()", e);
            }
        }
        return store;
    }

    /**
     * Returns the stored device identifier for the given environment and region
     *
     * @return the device identifier, or null if none is stored
     * @param isProd true for prod, false otherwise
     * @param region  the specific server
     */
    public static synchronized String getDeviceIdentifier(boolean isProd, String region) {
        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> deviceIdentifierMap = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
                hashType);
        String deviceIdentifier = null;
        if (deviceIdentifierMap != null) {
            String key = ((isProd) ? "PROD_" : "NON_PROD_") + region;
            deviceIdentifier = deviceIdentifierMap.get(key);
        }
        return deviceIdentifier;
    }

    /**
     * Returns the stored device identifier for the given environment and region
     *
     * @return hash map of the environment and region key to its device identifier
     */
    public static HashMap<String, String> getIdentifiersForRegion(boolean isProd, String region) {
        HashMap<String, String> deviceIdentifierMap = new HashMap<>();
        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> storedIdentifiers = DeviceStorageUtil.getInstance().getKeyValue("DEVICE_IDENTIFIERS",
                hashType);
        if (storedIdentifiers != null) {
            String clientId = storedIdentifiers.get(((isProd) ? "PROD_" : "NON_PROD_") + region);
            // When a map is stored, the result holds exactly this one key, with a null value if no
            // identifier exists for it. When nothing is stored, the result is empty.
            deviceIdentifierMap.put(((isProd) ? "PROD_" : "NON_PROD_") + region, clientId);
        }
        return deviceIdentifierMap;
    }

    /**
     * Returns the value stored under the legacy certificate key of the given map for the environment and region
     *
     * @return hash map of the environment and region key to its stored value
     */
    public static HashMap<String, String> getSerialNumbersForRegion(DeviceStorageMap deviceStorageMap, boolean isProd, String region) {
        HashMap<String, String> deviceIdentifierMap = new HashMap<>();
        Type hashType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Reads the certificate text staged by stageCertificateMigration from the given map, not
        // serial numbers.
        HashMap<String, String> serialNumbers = DeviceStorageUtil.getInstance().getKeyValueFromDeviceMap("CERT_SERIAL_NUMBERS_KEY",
                hashType, deviceStorageMap);
        if (serialNumbers != null) {
            String serialNumber = serialNumbers.get(((isProd) ? "PROD_" : "NON_PROD_") + region);
            // Same shape as getIdentifiersForRegion: one key with a possibly null value, or an
            // empty map.
            deviceIdentifierMap.put(((isProd) ? "PROD_" : "NON_PROD_") + region, serialNumber);
        }
        return deviceIdentifierMap;
    }

    /**
     * Reads the device identifier for the given environment and region from the given device storage map.
     *
     * @param isProd     true for prod, false otherwise
     * @param region     the specific server
     * @param storageMap the map to read from
     * @return the device identifier, or null if none is stored
     */
    public static String readDeviceIdentifierFromDeviceMap(boolean isProd, String region, DeviceStorageMap storageMap) {
        HashMap<String, String> deviceIdentifierMap = readDeviceIdentifiersFromDeviceMap(storageMap);
        // A null storage map, a missing key or malformed JSON all give null.
        return deviceIdentifierMap != null ? deviceIdentifierMap.get(((isProd) ? "PROD_" : "NON_PROD_") + region)
                : null;
    }

    /**
     * Reads the device identifiers stored in the given device storage map.
     *
     * @param storageMap the map to read from
     * @return the device identifiers, or null if none are stored
     */
    public static HashMap<String, String> readDeviceIdentifiersFromDeviceMap(DeviceStorageMap storageMap) {
        HashMap<String, String> result = null;
        if (storageMap != null) {
            try {
                Type hashType = new TypeToken<HashMap<String, String>>() {
                }.getType();

                String json = storageMap.get("DEVICE_IDENTIFIERS");

                if (json != null) {
                    // Malformed JSON is logged and gives null, the same as a missing entry.
                    result = GsonInstrumentation.fromJson(new Gson(), json, hashType);
                }
            } catch (JsonSyntaxException jse) {
                Logger.d(TAG, "Device Storage json error for key " + jse.getMessage());
            }
        }

        return result;
    }

    public static HashMap<String, String> readLegacyEncodedCertificatesFromDeviceMap(DeviceStorageMap storageMap) {
        HashMap<String, String> result = null;
        if (storageMap != null) {
            try {
                Type hashType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // Holds the certificate text staged by stageCertificateMigration.
                String json = storageMap.get("CERT_SERIAL_NUMBERS_KEY");
                if (json != null) {
                    result = GsonInstrumentation.fromJson(new Gson(), json, hashType);
                }
            } catch (JsonSyntaxException jse) {
                Logger.d(TAG, "Device Storage json error for key " + jse.getMessage());
            }
        }
        return result;
    }

    /**
     * Removes the legacy encoded certificates from the given storage map and stores the serial numbers
     * of those certificates as device identifiers instead.
     *
     * @param devicestorageMap the map to transform
     * @return the clean device storage map object after the transform
     */
    public static DeviceStorageMap removeLegacyEncodeCertificatesFromDeviceMap(DeviceStorageMap devicestorageMap) {
        // devicestorageMap must be non-null. The legacy entry is removed first, so it is gone from
        // the returned map even if none of it converts.
        String encodedStr = devicestorageMap.remove("CERT_SERIAL_NUMBERS_KEY");
        if (encodedStr == null) {
            return devicestorageMap;
        }

        HashMap<String, String> legacySerialNumberMap = null;
        HashMap<String, String> migratedSerialNumberMap = new HashMap<>();
        try {
            Type hashType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            legacySerialNumberMap = GsonInstrumentation.fromJson(new Gson(), encodedStr, hashType);

            // the legacy map holds encoded certificates, so convert them to their serial numbers
            for (Map.Entry<String, String> entry : legacySerialNumberMap.entrySet()) {
                try {
                    // Each value is the Base64 certificate text staged earlier. An entry that
                    // fails to load is logged and dropped, and the others continue.
                    KeyStore cerStore = createNewKeyStore(entry.getValue().getBytes());
                    if (cerStore != null) {
                        X509Certificate certificate = (X509Certificate) cerStore.getCertificate(
                                CLIENT_CERTIFICATE_ALIAS);
                        if (certificate != null) {
                            migratedSerialNumberMap.put(entry.getKey(), certificate.getSerialNumber().toString(16));
                        }
                    }
                } catch (GeneralSecurityException gse) {
                    Logger.d(TAG, "Device Storage keystore error for key " + gse.getMessage());
                }
            }
        } catch (JsonSyntaxException jse) {
            Logger.d(TAG, "Device Storage json error for key " + jse.getMessage());
        }

        // now we can put the converted identifiers into storage
        if (!migratedSerialNumberMap.isEmpty()) {
            // Reached only when at least one entry converted. Otherwise any "DEVICE_IDENTIFIERS"
            // value already in the map is left as it was.
            devicestorageMap.setKeyValue("DEVICE_IDENTIFIERS", migratedSerialNumberMap);
        }

        return devicestorageMap;
    }

    /**
     * Filter used to only search for the base service environment directories.
     */
    private static class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // matches() tests the whole name: a lowercase ASCII letter followed by at least one
            // letter, digit or underscore. So "ab" and "prod1" pass, while "a", "Abc" and "ab-c"
            // do not.
            return file.isDirectory() && file.getName().matches("([a-z]+)\\w+");
        }
    }

}
